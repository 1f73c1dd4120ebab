package app.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

final class ProgressDialogFragment extends AddLyngoDialog {
	private ForgotPasswordActivity activity;

	ProgressDialogFragment(ForgotPasswordActivity activity) {
		super();
		this.activity = activity;
	}

	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(this
				.getActivity());
		progressDialog
				.setMessage(this
						.getString(com.alvatro.cyfr.R.string.dlg_reg_progress));
		// The dialog is not cancelable, so it stays up until the task dismisses it.
		progressDialog.setCancelable(false);
		return progressDialog;
	}
}
