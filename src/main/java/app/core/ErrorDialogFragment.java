package app.core;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.alvatro.cyfr.R;

public final class ErrorDialogFragment extends DialogFragment {
	
	public ErrorDialogFragment() {
	}
	
	ErrorDialogFragment(ProfileEditorActivity activity, String message) {
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is fixed at construction, in the arguments. OK only closes the dialog, and so does back, since
        // it is cancelable.
        return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("message"))
                .setNegativeButton(getString(R.string.okay), null)
                .setCancelable(true).create();
	}

}
