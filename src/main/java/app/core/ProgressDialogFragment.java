/*
 * A progress dialog whose message resource id is kept in the fragment arguments, so the dialog can
 * be re-created through the public no-argument constructor. The package constructors choose the
 * message by the caller's type: the photo message for ProfileEditorActivity and the registration
 * message for the others.
 */
package app.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvatro.cyfr.R;

/**
 * Spinner shown while a request is in flight: sign-up, password reset or change, or a photo upload.
 */
public final class ProgressDialogFragment extends DialogFragment {

	public ProgressDialogFragment() {
		this(R.string.dlg_reg_progress);
	}

	ProgressDialogFragment(ForgotPasswordActivity activity) {
		this(R.string.dlg_reg_progress);
	}

    ProgressDialogFragment(ProfileEditorActivity activity) {
        this(R.string.dlg_photo_progress);
    }

    ProgressDialogFragment (RegistrationActivity activity){
        this(R.string.dlg_reg_progress);
    }

	private ProgressDialogFragment(int message) {
		Bundle args = new Bundle();
		args.putInt("message", message);
		setArguments(args);
	}

	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(this
				.getActivity());
		progressDialog
				.setMessage(this
						.getString(getArguments().getInt("message")));
		// Not cancelable, so neither back nor a touch outside the dialog closes it before the
		// caller dismisses it.
		setCancelable(false);
		return progressDialog;
	}
}
