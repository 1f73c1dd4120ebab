package com.alvatro.cyfr;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.squareup.otto.Subscribe;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatro.cyfr.models.User;

import app.core.MainApplication;
import app.core.ProgressDialogFragment;
import app.core.Contact;
import app.core.ServiceBoundActivity;

import app.core.ObjectAnimator;
import app.core.ValueAnimator;

/**
 * Screen for changing the password. The old password is checked locally before any request is
 * sent. The new one is stored locally only when the update event comes back.
 */
public class ChangePasswordActivity extends ServiceBoundActivity {
	public static final String TAG = ChangePasswordActivity.class.getSimpleName();
	
	private EditText mOldPassword;
	private EditText mNewPassword;
	private TextView mNotification;
	private TextView mTitle;
	private Button mSend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(MainApplication.createTitle(getString(R.string.change_pass)));
		
		mNotification = (TextView) findViewById(R.id.notification);
		mTitle = (TextView) findViewById(R.id.title);
		mSend = (Button) findViewById(R.id.send);
		// The old password is read from the view with id confirm and the new one from password.
		// Swapping these ids would check and send the wrong field.
		mOldPassword = (EditText) findViewById(R.id.confirm);
		mNewPassword = (EditText) findViewById(R.id.password);
		
		mOldPassword.addTextChangedListener(mTextWatcher);
		mNewPassword.addTextChangedListener(mTextWatcher);
		
		mTitle.setTypeface(MainApplication.getProximaBold());
		mSend.setTypeface(MainApplication.getProximaBold());
		mNotification.setTypeface(MainApplication.getProximaRegular());
		mOldPassword.setTypeface(MainApplication.getProximaRegular());
		mNewPassword.setTypeface(MainApplication.getProximaRegular());
		
		// Send stays disabled until the text watcher sees both fields non-empty.
		mSend.setEnabled(false);
		
		mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        handleSubmit();
            }
        });
		
		// Registered until onDestroy, so updateProfile also runs when the result arrives while this
		// screen is stopped.
		MainApplication.eventBus.register(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainApplication.eventBus.unregister(this);
	}
	
	/**
	 * Order matters: connectivity first, then the local old-password check, and only then the
	 * progress dialog and request. Either failure shows an error and sends nothing.
	 */
	private void handleSubmit(){
		hideNotifcation();
		if(isOnline()){
			if(User.checkPassword(mOldPassword.getText().toString())){
				displayProgress();
                send(User.update(getProfile()));
			}
			else {
				displayErrorNotifcation(R.string.reset_password_error);
			}
		}
		else {
			displayErrorNotifcation(R.string.dlg_no_connectivity);
		}
	}
	
	private Contact getProfile(){
		Contact contact = new Contact();
		
		contact.values.mNewPassword = mNewPassword.getText().toString();
		
		return contact;
	}
	
	/**
	 * Called with the update result. It dismisses the progress dialog and only now saves the new
	 * password locally, reading it from the field at this moment.
	 */
	@Subscribe
	public void updateProfile(Contact contact) {
		cancelDialog();
		User.setPassword(mNewPassword.getText().toString());
		Toast.makeText(this, R.string.reset_password_success, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	private void displayProgress(){
		// Not cancelable, so it stays until cancelDialog runs in updateProfile.
		showDialog(new ProgressDialogFragment());
	}
	
	private void displaySuccessNotifcation(int text) {
		displayNotifcation(text);
		mNotification.setBackgroundResource(R.drawable.success_notification);
	}
	
	private void displayErrorNotifcation(int text) {
		displayNotifcation(text);
		mNotification.setBackgroundResource(R.drawable.lyngo_selectedbg);
	}
	
	private void displayNotifcation(int text) {
		displayNotifcation(getString(text));
	}
	
	private void displayNotifcation(String text) {
		mNotification.setVisibility(View.VISIBLE);
		mNotification.setText(text);
		
		// Fade the notification in
		ValueAnimator animator = ObjectAnimator.ofFloat(mNotification, "alpha", new float[]{0, 1});
		animator.setDuration(300);
		
		animator.start();
	}
	
	/**
	 * Only alpha changes here; the view stays VISIBLE but transparent.
	 */
	private void hideNotifcation() {
		// Fade the notification out
		ValueAnimator animator = ObjectAnimator.ofFloat(mNotification, "alpha", new float[]{1, 0});
		animator.setDuration(300);
		
		animator.start();
	}
	
	private void cancelDialog(){
		FragmentManager fm = getSupportFragmentManager();
		if(fm != null) {
			Fragment frag = fm.findFragmentByTag("dialog");
			if (frag != null && frag instanceof DialogFragment) {
				((DialogFragment) frag).dismissAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Cancelling first keeps at most one dialog under the tag "dialog".
	 */
	private void showDialog(DialogFragment dialog){
		cancelDialog();
		FragmentManager fm = getSupportFragmentManager();
		if(fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			dialog.show(ft, "dialog");
		}
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s,int start, int count, int after) {
		
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean valid = canSave();
			// setEnabled is only called when the state actually changes.
			if (valid != mSend.isEnabled()) {
				mSend.setEnabled(valid);
			}
		}
		
			   @Override
			   public void afterTextChanged(Editable s) {
			
				}
	};
	
	/**
	 * TextUtils.isEmpty checks length only, so a password of spaces counts as filled in.
	 */
	private boolean canSave() {
		
		boolean valid = true;
		
		if(TextUtils.isEmpty(mOldPassword.getText())) {
			valid = false;
		}
		if(TextUtils.isEmpty(mNewPassword.getText())) {
			valid = false;
		}
		
		return valid;
	}
}
