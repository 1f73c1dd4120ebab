/*
 * Finishes a password reset on the UI thread. It closes the progress dialog first, then treats a
 * null or empty result as failure and any other result as success. On success it also relabels the
 * send button and disables it until the email is edited again.
 */
package app.core;

import android.text.TextUtils;

final class ResetPasswordTask extends AsyncTaskBase {
	private ForgotPasswordActivity activity;

	ResetPasswordTask(ForgotPasswordActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onPostExecute(Object data) {
		String result = (String) data;
		this.activity.dismissProgressDialog();
		if (TextUtils.isEmpty(result)) {
			ForgotPasswordActivity.showResetError(this.activity);
		} else {
			ForgotPasswordActivity.showResetSuccess(this.activity);
			this.activity.sendButton.setText(this.activity
					.getString(com.alvatro.cyfr.R.string.forgot_password_sent));
			this.activity.sendButton.setEnabled(false);
		}
	}
}
