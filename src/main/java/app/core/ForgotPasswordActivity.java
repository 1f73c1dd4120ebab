/*
 * Lets the user ask for a password reset by email. The send button stays disabled until the field
 * holds a valid address. A click fades out the old notice and checks connectivity; then it shows a
 * progress dialog tagged "dialog" and runs ResetPasswordTask with the address. That task later
 * dismisses the dialog and calls showResetSuccess or showResetError. Account names that look like
 * email addresses feed the field's autocomplete, and both back and up start LoginActivity.
 */
package app.core;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.alvatro.cyfr.LoginActivity;
import com.alvatro.cyfr.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends ActionBarActivity {
	/**
	 * Package-private so ResetPasswordTask can reach it through the static show methods.
	 */
	TextView notificationView;
	private TextView titleView;
	/**
	 * Package-private because ResetPasswordTask relabels and disables it after a successful reset.
	 */
	Button sendButton;
	private AutoCompleteTextView emailField;
	private TextWatcher emailWatcher;

	public ForgotPasswordActivity() {
		this.emailWatcher = new TextWatcher() {
			private ForgotPasswordActivity activity = ForgotPasswordActivity.this;

			public final void beforeTextChanged(CharSequence chars, int start,
					int count, int after) {
			}

			public final void onTextChanged(CharSequence chars, int start,
					int before, int count) {
				// Each edit re-checks the address and restores the normal label, undoing the sent
				// label that ResetPasswordTask sets.
				this.activity.sendButton.setEnabled(isValidEmail(this.activity.emailField
						.getText()));
				this.activity.sendButton.setText(this.activity
						.getString(R.string.send_btn));
			}

			public final void afterTextChanged(Editable editable) {
			}
		};
	}

	/**
	 * Same fade-in as the error case; only the text and background drawable differ.
	 */
	static void showResetSuccess(ForgotPasswordActivity activity) {
		activity.showMessage(activity
				.getString(R.string.forgot_password_success));
		activity.notificationView
				.setBackgroundResource(R.drawable.success_notification);
	}

	static void showResetError(ForgotPasswordActivity activity) {
		activity.showMessage(activity
				.getString(R.string.forgot_password_error));
		activity.notificationView
				.setBackgroundResource(R.drawable.lyngo_selectedbg);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forgotpassword_activity);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setTitle(
				MainApplication.createTitle(this
						.getString(R.string.forgot_password_ab)));
		this.notificationView = ((TextView) findViewById(R.id.notification));
		this.titleView = ((TextView) this
				.findViewById(R.id.title));
		this.sendButton = ((Button) findViewById(R.id.send));
		this.emailField = ((AutoCompleteTextView) this
				.findViewById(R.id.email));
		this.emailField.addTextChangedListener(this.emailWatcher);
		this.titleView.setTypeface(MainApplication.getProximaBold());
		this.sendButton.setTypeface(MainApplication.getProximaBold());
		this.notificationView.setTypeface(MainApplication.getProximaRegular());
		this.emailField.setTypeface(MainApplication.getProximaRegular());
		// Disabled at start because the watcher runs only on edits, not on the initial empty text.
		this.sendButton.setEnabled(false);
		final ForgotPasswordActivity activity = this;
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				// Fades out any earlier notice before the new request.
				ValueAnimator animator = ObjectAnimator.ofFloat(
						activity.notificationView, "alpha", new float[] { 1.0F,
								0.0F });
				animator.setDuration(300L);
				animator.start();
				ConnectivityManager connectivityManager = (ConnectivityManager) activity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo activeNetwork = connectivityManager
						.getActiveNetworkInfo();
				// Without a connected network, the task is not started and a connectivity notice
				// is shown instead.
				if (activeNetwork != null && activeNetwork.isConnected()) {
					DialogFragment fragment = new ProgressDialogFragment(
							activity);
					// Removes a dialog left from an earlier tap before the new one is added under
					// the same tag.
					activity.dismissProgressDialog();
					FragmentManager fm;
					if ((fm = activity.getSupportFragmentManager()) != null) {
						fragment.show(fm.beginTransaction(), "dialog");
					}
					// The address is read before the field is cleared. Clearing fires the watcher,
					// and an empty text disables the button again.
					new ResetPasswordTask(activity).execute(new String[] { activity.emailField
							.getText().toString() });
					activity.emailField.setText("");
				} else {
					activity.showMessage(activity
							.getString(R.string.dlg_no_connectivity));
					activity.notificationView
							.setBackgroundResource(R.drawable.lyngo_selectedbg);
				}
			}
		});
		ArrayList<String> autocomplete = getAccountEmails();
		this.emailField.setAdapter(new AutocompleteAdapter(
				this.getApplicationContext(),
				R.layout.autocomplete_item, autocomplete));
	}

	private ArrayList<String> getAccountEmails() {
		ArrayList<String> emails = new ArrayList<String>();
		Account[] accounts = AccountManager.get(this).getAccounts();
		Pattern p = Patterns.EMAIL_ADDRESS;
		for (Account account : accounts) {
			String possibleEmail = account.name;
			boolean matches = possibleEmail == null ? false : p.matcher(possibleEmail)
					.matches();
			if (matches && !emails.contains(possibleEmail)) {
				emails.add(possibleEmail);
			}
		}
		return emails;
	}

	public static final boolean isValidEmail(Editable email) {
		// A null text counts as invalid.
		return email == null ? false : Patterns.EMAIL_ADDRESS.matcher(email)
				.matches();
	}

	private void showMessage(String text) {
		// The view may have been hidden or faded out earlier.
		this.notificationView.setVisibility(View.VISIBLE);
		this.notificationView.setText(text);
		ValueAnimator animator = ObjectAnimator.ofFloat(this.notificationView,
				"alpha", new float[] { 0.0F, 1.0F });
		animator.setDuration(300L);
		animator.start();
	}

	/**
	 * Called before a new dialog is shown and again by ResetPasswordTask when the request ends; it
	 * does nothing if no dialog is tagged "dialog".
	 */
	final void dismissProgressDialog() {
		FragmentManager fm;
		if ((fm = this.getSupportFragmentManager()) != null) {
			Fragment frag = fm.findFragmentByTag("dialog");
			if (frag != null && frag instanceof DialogFragment) {
				((DialogFragment) frag).dismiss();
			}
		}
	}

	public void onBackPressed() {
		// Starts the login screen, then lets super finish this one.
		this.startActivity(new Intent(this, LoginActivity.class));
		super.onBackPressed();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up opens the login screen but leaves this activity on the back stack.
				this.startActivity(new Intent(this, LoginActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}
}
