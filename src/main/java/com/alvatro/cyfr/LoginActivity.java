/*
 * Runs the sign-in screen and hands a successful login either back to an account-manager caller or
 * on to the conversation list. onCreate shows the form only when no account of User.TYPE exists;
 * otherwise it goes straight to loggedIn(null). The text watcher enables sign-in only once both
 * fields look valid. A sign-in click shows a progress dialog and sends User.login, and the reply
 * comes back over the event bus to loggedIn or notLoggedIn. Every dialog uses the tag
 * "login_dialog_key", so dismissLoginDialog always clears the previous one before the next is
 * shown.
 */
package com.alvatro.cyfr;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import com.squareup.otto.Subscribe;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvatro.cyfr.models.User;

import java.util.ArrayList;

import app.core.AutocompleteAdapter;
import app.core.AuthEvents;
import app.core.DialogFactory;
import app.core.ForgotPasswordActivity;
import app.core.MainApplication;
import app.core.RegistrationActivity;
import app.core.ServiceBoundActivity;

import org.json.JSONObject;

public class LoginActivity extends ServiceBoundActivity {

  /**
   * True only when the form was inflated; onStart and onStop both check it, so event-bus
   * registration and unregistration stay paired and are skipped together.
   */
  private boolean contentShown;

  Button signInButton;
  private Button signUpButton;
  AutoCompleteTextView usernameField;
  EditText passwordField;
  private TextView forgotPasswordView;
  private Handler handler;
  /**
   * Lets the anonymous listeners below reach the activity, because inside them `this` is the
   * listener.
   */
  private final LoginActivity self = this;

  /**
   * Non-null only when an account-manager caller launched this screen; loggedIn reports the result
   * through it.
   */
  private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
  private Bundle resultBundle = null;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handler = new Handler();

    final AccountManager accountManager = AccountManager.get(this);
    final Account[] accounts = accountManager.getAccountsByType(User.TYPE);
    // An existing account means the user is already signed in, so no form is inflated and its
    // fields stay null.
    if (accounts.length == 0) {
      this.setContentView(R.layout.login_activity);
      contentShown = true;

      signInButton = (Button) findViewById(R.id.sign_in);
      signUpButton = (Button) findViewById(R.id.sign_up);
      usernameField = (AutoCompleteTextView) findViewById(R.id.username);
      passwordField = (EditText) findViewById(R.id.password);
      forgotPasswordView = (TextView) findViewById(R.id.forgot_password);
      // The activity is listening for clicks on both buttons
      signInButton.setOnClickListener(clickListener);
      signUpButton.setOnClickListener(clickListener);
      usernameField.addTextChangedListener(textWatcher);
      passwordField.addTextChangedListener(textWatcher);
      forgotPasswordView.setOnClickListener(clickListener);
      signInButton.setEnabled(false);

      final TextView textView = (TextView)findViewById(R.id.or);

      final Typeface bold = MainApplication.getProximaBold();
      final Typeface regular = MainApplication.getProximaRegular();
      signInButton.setTypeface(bold);
      signUpButton.setTypeface(bold);
      usernameField.setTypeface(regular);
      passwordField.setTypeface(regular);
      forgotPasswordView.setTypeface(bold);
      textView.setTypeface(bold);

      usernameField.setAdapter(new AutocompleteAdapter(getApplicationContext(), R.layout.autocomplete_item,
          getAccountEmails()) );

      // Calling onRequestContinued tells the account-manager caller that the request is still
      // pending while the user types.
      accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
      if (accountAuthenticatorResponse != null) {
        accountAuthenticatorResponse.onRequestContinued();
      }
    } else {

      // Passing null skips the success event at the end of loggedIn, so an automatic pass is not
      // counted as a login.
      loggedIn(null);
    }
  }

  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (usernameField.getText().length() < 4 || !isValidEmail(usernameField.getText())
          || passwordField.getText().length() < 6) {
        signInButton.setEnabled(false);
      } else {
        signInButton.setEnabled(true);

      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      switch (v.getId()) {
      case R.id.sign_in:
        final ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
        // A null active network, meaning no network at all, counts as offline.
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
          /**
           * if connected to the internet proceed to authenticate with the server
           */
          FragmentManager fm = self.getSupportFragmentManager();
          if (fm != null) {
            // Dismissing first means the new dialog replaces any earlier one under the shared tag
            // instead of stacking on top of it.
            dismissLoginDialog();
            DialogFactory.create(4).show(fm.beginTransaction(), "login_dialog_key");
          }
          try {
            // The request is only sent here; the answer arrives later as a bus event, so the
            // progress dialog stays up until loggedIn or notLoggedIn replaces it.
            send(User.login(usernameField.getText().toString(), passwordField.getText().toString()));
            final JSONObject obj = new JSONObject();
            obj.put("offline", false);
            getMixPanel().track("login_button", obj);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          /**
           * if not connected to the internet show a dialog and track the offline attempt
           */

          FragmentManager fm = self.getSupportFragmentManager();
          if (fm != null) {
            dismissLoginDialog();
            // Offline taps show a different dialog and send no request, but they are still
            // recorded with "offline" set to true.
            DialogFactory.create(8).show(fm.beginTransaction(), "login_dialog_key");
          }

          try {
            final JSONObject obj = new JSONObject();
            obj.put("offline", true);
            getMixPanel().track("login_button", obj);
          } catch (final Exception e) {}

        }
        break;
      case R.id.sign_up:
        // Sign Up
        startActivity(new Intent(self, RegistrationActivity.class));
        getMixPanel().track("Signup Launch", null);
        break;
      case R.id.forgot_password:
        startActivity(new Intent(self, ForgotPasswordActivity.class));
        getMixPanel().track("Forgot Password Launched", null);
      }
    }
  };

  /**
   * Gathers the names of all device accounts that fully match the email pattern, keeps each one
   * once in order of first appearance, and feeds them to the username autocomplete.
   */
  private ArrayList<String> getAccountEmails() {
    ArrayList<String> accountEmails = new ArrayList<String>();
    final AccountManager manager = AccountManager.get(this);
    for (Account a : manager.getAccounts()) {
      final String email = a.name;
      if (email != null && email.matches(Patterns.EMAIL_ADDRESS.pattern())) {
        if (!accountEmails.contains(email))
          accountEmails.add(email);
      }
    }
    return accountEmails;
  }

  /**
   * A null value counts as invalid, and the whole text must match the pattern, not just a part of
   * it.
   */
  public static final boolean isValidEmail(final Editable s) {
    if (s == null)
      return false;
    return Patterns.EMAIL_ADDRESS.matcher(s).matches();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Subscriptions exist only while the activity is started, so bus events that arrive while it
    // is stopped are not delivered here.
    if (contentShown)
      MainApplication.eventBus.register(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Null when the form was not inflated, and in that case no animation runs.
    View animatedBackground = findViewById(R.id.animating_bg);
    if (animatedBackground != null) {
      final int fadeMagnitude = 250;
      final DisplayMetrics metrics = getResources().getDisplayMetrics();
      final int width = metrics.widthPixels;
      final int height = metrics.heightPixels;
      final long duration = 45000;
      // The view slides diagonally from (width-250, height-300) to the mirrored negative offsets
      // and restarts every 45 s. On a 1080x1920 screen x runs from 830 to -830 and y from 1620 to
      // -1620.
      TranslateAnimation anim = new TranslateAnimation(width - fadeMagnitude,
          -width + fadeMagnitude,
          height - (fadeMagnitude + 50), -height + (fadeMagnitude + 50));
      anim.setInterpolator(new LinearInterpolator());
      anim.setDuration(duration);
      anim.setRepeatCount(Animation.INFINITE);
      anim.setRepeatMode(Animation.RESTART);
      animatedBackground.startAnimation(anim);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (contentShown)
      MainApplication.eventBus.unregister(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Subscribe
  public void loggedIn(final User.SuccessfulAuth authorized) {

    // With the "AUTHENTICATE" action the account name and type go back to the caller twice:
    // through the authenticator response when one exists, and through setResult.
    if ("AUTHENTICATE".equals(getIntent().getAction())) {
      final Intent res = new Intent();
      res.putExtra(AccountManager.KEY_ACCOUNT_NAME, User.getUsername());
      res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, User.TYPE);
      resultBundle = res.getExtras();
      if (accountAuthenticatorResponse != null)
        accountAuthenticatorResponse.onResult(resultBundle);
      setResult(Activity.RESULT_OK, res);
      finish();
    } else {
      // A normal launch registers AuthEvents with the sender_id string, clears the dialog and
      // opens the conversation list; both branches finish this screen.
      AuthEvents.getInstance().register(getString(R.string.sender_id));
      dismissLoginDialog();
      startActivity(new Intent(self, ConversationActivity.class));
      finish();
    }
    // Only a real bus event carries a value, so only real logins are recorded as successful.
    if (authorized != null) {
      try {
        final JSONObject obj = new JSONObject();
        obj.put("type", "successful");
        getMixPanel().track("login", obj);
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * Replaces the progress dialog with the failure dialog and records an unsuccessful login.
   */
  @Subscribe
  public void notLoggedIn(final User.UnsuccessfulAuth unauthorized) {
    // show the login failure dialog
    FragmentManager fm = self.getSupportFragmentManager();
    if (fm != null) {
      dismissLoginDialog();
      DialogFactory.create(1).show(fm.beginTransaction(), "login_dialog_key");
    }

    try {
      final JSONObject obj = new JSONObject();
      obj.put("type", "unsuccessful");
      getMixPanel().track("login", obj);
    } catch (Exception e) {
      // pass
    }

  }

  private void dismissLoginDialog() {
    FragmentManager fm = self.getSupportFragmentManager();
    if (fm != null) {
      // Does nothing when no fragment has the tag or when the tagged fragment is not a dialog.
      Fragment fragment = fm.findFragmentByTag("login_dialog_key");

      if (fragment != null && fragment instanceof DialogFragment) {
        ((DialogFragment)fragment).dismiss();
      }
    }
  }
}
