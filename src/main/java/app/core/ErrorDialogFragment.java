package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.alvatro.cyfr.R;

final class ErrorDialogFragment extends AppDialogFragment {
	
	private ProfileEditorActivity activity;
    private String message;
	
	ErrorDialogFragment(ProfileEditorActivity activity, String message) {
		this.activity = activity;
        this.message = message;
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is fixed at construction. OK only closes the dialog, and so does back, since
        // it is cancelable.
        return new AlertDialog.Builder(getActivity()).setMessage(message)
                .setNegativeButton(getString(R.string.okay), null)
                .setCancelable(true).create();
	}

}
