/*
 * Robolectric tests of the sign-in screen run against ChatStubServer, which start launches before
 * each test together with the chat service, and stop ends both afterwards. The tests check that
 * the sign-in button is enabled only for a valid form, and that a successful sign-in or an account
 * already stored forwards to ConversationActivity and finishes the login screen. Failures are read
 * from a dialog fragment found under a fixed tag, whose "code" argument tells which dialog was
 * shown.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppHost;
import app.core.ChatService;
import app.core.Peer;
import chatstub.ChatStubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ChatStubServer server;
    private ChatService service;

    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        service = AppHost.startChatService();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        AppHost.endProcess();
    }

    private LoginActivity typeCredentials(String email, String password) {
        // setup() runs create, start and resume, so the text watchers are installed before the
        // fields are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    /** The code of the dialog DialogFactory.create shows, or 0. */
    private static int dialogCode(LoginActivity login) {
        Fragment dialog = login.getSupportFragmentManager().findFragmentByTag("login_dialog_key");
        // A result of 0 means no login dialog is showing. The tests expect 1 for rejected
        // credentials and 8 for no connectivity.
        return dialog == null ? 0 : dialog.getArguments().getInt("code");
    }

    @Test
    public void startsToSignInScreenWithSignInDisabledUntilTheFormIsValid() {
        // A five-character password keeps the button disabled, while six characters with this
        // email enable it.
        LoginActivity login = typeCredentials("ada@example.com", "12345");
        Button signIn = (Button) login.findViewById(R.id.sign_in);
        assertFalse(signIn.isEnabled());
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        assertTrue(signIn.isEnabled());
        ((EditText) login.findViewById(R.id.username)).setText("ada@example");
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void signInStoresTheAccountAndShowsTheConversations() throws Exception {
        LoginActivity login = AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        // getNextStartedActivity returns the intent that the sign-in flow started and removes it
        // from the shadow's queue.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void withAStoredAccountTheLauncherGoesStraightToTheConversations() {
        // Adding an account of type com.alvatro.cyfr directly to AccountManager before launch
        // makes the launcher skip the form.
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new android.accounts.Account("ada@example.com", "com.alvatro.cyfr"), "secret1", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(ConversationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheLoginFailedDialog() throws Exception {
        Peer.register("bob@example.com", "secret1", "Bob", "Byte").close();
        LoginActivity login = typeCredentials("bob@example.com", "wrong-one");
        // The test waits for the service to connect before clicking. That way the failure comes
        // from the server rejecting the password, not from a missing connection.
        AppHost.waitFor(() -> service.lastConnectionEvent().connected, 5000);
        login.findViewById(R.id.sign_in).performClick();

        AppHost.waitFor(() -> dialogCode(login) == 1, 5000);
        // A rejected sign-in leaves no account of the app's type behind.
        assertEquals(0, AccountManager.get(login).getAccountsByType("com.alvatro.cyfr").length);
    }

    @Test
    public void withoutNetworkTheNoConnectivityDialogShows() {
        LoginActivity login = typeCredentials("ada@example.com", "secret1");
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(LoginActivity.CONNECTIVITY_SERVICE);
        // A null active network tells the app there is no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.sign_in).performClick();
        // Idling runs the work posted by the click, so the dialog fragment is committed before it
        // is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(8, dialogCode(login));
    }
}
