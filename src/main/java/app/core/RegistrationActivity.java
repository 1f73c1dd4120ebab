/*
 * Runs the sign-up screen. One TextWatcher copies the form fields into userBuilder on every edit,
 * and Next is enabled only while the builder is valid and the email matches the email pattern.
 * Next checks connectivity: when online it shows a progress dialog and sends a register request,
 * and when offline it shows a message. The outcome arrives as events on MainApplication.eventBus,
 * which this activity listens to only between onStart and onStop. Success opens
 * ProfileEditorActivity and failure shows a message. Every dialog uses the tag "dialog", so
 * hideProgressDialog closes whichever one is showing before the next is shown.
 */
package app.core;

import android.support.v4.app.DialogFragment;
import com.squareup.otto.Subscribe;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.alvatro.cyfr.LoginActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

import java.util.ArrayList;


import org.json.JSONObject;

public class RegistrationActivity extends ServiceBoundActivity {

    private Button nextButton;
    private AutoCompleteTextView emailField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText passwordField;
    private EditText phoneField;
    /**
     * Filled by textWatcher with name, password and phone; the email is not put into it and is
     * passed separately to User.register.
     */
    public Contact.UserBuilder userBuilder = new Contact.UserBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        nextButton = (Button) findViewById(R.id.next);
        firstNameField = (EditText) findViewById(R.id.first);
        lastNameField = (EditText) findViewById(R.id.last);
        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        phoneField = (EditText) findViewById(R.id.phone);

        nextButton.setTypeface(MainApplication.getProximaBold());

        // All five fields share one watcher, so an edit in any field re-checks the whole form.
        firstNameField.addTextChangedListener(textWatcher);
        lastNameField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        phoneField.addTextChangedListener(textWatcher);

        passwordField.setTypeface(Typeface.DEFAULT);
        // The typeface is set before the transformation method, so the masked password is drawn in
        // the default font.
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A missing active network counts as offline.
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                if (isConnected) {
                    // Built before hideProgressDialog runs, which dismisses any earlier "dialog"
                    // so only one tagged dialog is shown at a time.
                    final DialogFragment progressDlg = new ProgressDialogFragment(RegistrationActivity.this);
                    hideProgressDialog();
                    android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                    if (fm != null) {
                        progressDlg.show(fm.beginTransaction(), "dialog");
                    }
                    try {
                        // Sending and tracking share one try, so if register or send throws, the
                        // tracking call is skipped too.
                        send(User.register(
                                emailField.getText().toString(),
                                userBuilder.build()));

                        JSONObject props = new JSONObject();
                        props.put("offline", false);
                        getMixPanel().track("Signup Button", props);
                    } catch (Exception ignored) {
                    }
                } else {
                    // Offline, only the message dialog is shown and nothing is sent; the click is
                    // still tracked with offline true.
                    String message = getString(R.string.dlg_no_connectivity);
                    final DialogFragment messageDlg = new MessageDialogFragment(RegistrationActivity.this, message);
                    hideProgressDialog();
                    android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                    if (fm != null) {
                        messageDlg.show(fm.beginTransaction(), "dialog");
                    }
                    try {
                        JSONObject props = new JSONObject();
                        props.put("offline", true);
                        getMixPanel().track("Signup Button", props);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // Account names that look like email addresses become the email field's suggestions.
        ArrayList<String> emails = getAccountEmails();
        emailField.setAdapter(new AutocompleteAdapter(getApplicationContext(), R.layout.autocomplete_item, emails));
    }

    private ArrayList<String> getAccountEmails() {
        final Account[] accounts = AccountManager.get(this).getAccounts();
        final ArrayList<String> possibleEmails = new ArrayList<String>();

        // Keeps each matching name once, in the order the accounts are returned; null names and
        // names that fail the pattern are dropped.
        for (Account account : accounts) {
            String possibleEmail = account.name;

            boolean isEmail = possibleEmail != null && Patterns.EMAIL_ADDRESS.matcher(possibleEmail).matches();
            if (isEmail && !possibleEmails.contains(possibleEmail)) {
                possibleEmails.add(possibleEmail);
            }
        }

        return possibleEmails;
    }

    /**
     * As an instance field it is set when the object is constructed, so it is non-null by the time
     * onCreate attaches it to the fields.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads every field instead of the changed text s, so the builder always holds the
                // current values of all four fields whichever one was edited.
                userBuilder
                        .first(firstNameField.getText())
                        .last(lastNameField.getText())
                        .password(passwordField.getText())
                        .phone(phoneField.getText());

            // The email is checked here rather than by the builder, because the builder never
            // receives it.
            final boolean valid = userBuilder.isValid() && isValidEmail(emailField.getText());
            // setEnabled is called only when the state actually changes.
            if (valid != nextButton.isEnabled()) {
                nextButton.setEnabled(valid);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A null text is treated as not an email; otherwise the whole text must match the platform
     * email pattern.
     */
    public static final boolean isValidEmail(Editable text) {
        if (text == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop mean auth events are delivered only while
        // the activity is started.
        MainApplication.eventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainApplication.eventBus.unregister(this);
    }

    @Subscribe
    public void loggedIn(User.SuccessfulAuth successfulAuth) {
        try {
            JSONObject props = new JSONObject();
            props.put("type", "successful");
            props.put("has_phone", !TextUtils.isEmpty(phoneField.getText().toString()));
            getMixPanel().track("Signup", props);
        } catch (Exception ignored) {}
        AuthEvents.getInstance().register(getString(R.string.sender_id));
        hideProgressDialog();
        // The progress dialog is dismissed before moving on to ProfileEditorActivity.
        startActivity(new Intent(this, ProfileEditorActivity.class));
        // finish() takes this screen off the back stack, so Back from ProfileEditorActivity does not return
        // to registration.
        finish();
    }

    @Subscribe
    public void notLoggedIn(final User.UnsuccessfulAuth unsuccessfulAuth) {
        String message = "Username has already been taken";
        final DialogFragment messageDlg = new MessageDialogFragment(RegistrationActivity.this, message);
        hideProgressDialog();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            messageDlg.show(fm.beginTransaction(), "dialog");
        }

        try {
            JSONObject props = new JSONObject();
            props.put("type", "unsuccessful");
            getMixPanel().track("Signup", props);
        } catch (Exception ignored) {}

    }

    /**
     * Closes whichever dialog currently holds the "dialog" tag, whether progress or message,
     * provided it is a DialogFragment.
     */
    private void hideProgressDialog() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            android.support.v4.app.Fragment dlg = fm.findFragmentByTag("dialog");
            if (dlg != null && dlg instanceof DialogFragment) {
                ((DialogFragment) dlg).dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Opens LoginActivity first; super.onBackPressed then finishes this screen, so Back leads
        // to login.
        startActivity(new Intent(this, LoginActivity.class));
        super.onBackPressed();
    }
}
