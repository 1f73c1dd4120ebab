/*
 * Drives the account screens end to end against a local chat stub server: sign-up with and without
 * a profile photo, a taken email, forgotten and changed passwords, log-out, notification switches
 * and an add-account request through the authenticator. Each test starts the stub server and the
 * chat service, acts through screens built by Robolectric, and checks the outcome both in the
 * stored account and on the server, using a separate Peer connection as a second device. After
 * each test the server stops and AppHost clears the statics a new process would not carry.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.alvatro.cyfr.auth.CyfrAuthService;
import com.alvatro.cyfr.models.User;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppHost;
import app.core.ChatService;
import app.core.ForgotPasswordActivity;
import app.core.Peer;
import app.core.ProfileEditorActivity;
import app.core.RegistrationActivity;
import app.core.SettingsActivity;
import chatstub.ChatStubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ChatStubServer server;
    private ChatService service;

    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        // The service is created and registered for bindService here, so every screen that binds
        // during the test gets this instance.
        service = AppHost.startChatService();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Runs after the server stops, so the service is destroyed and static caches cleared
        // before the next test builds a fresh app.
        AppHost.endProcess();
    }

    /** Builds the screen the given one started last, as the system would, after stopping the starter. */
    private static <T extends Activity> T next(ActivityController<?> from, Class<T> type) {
        // started asserts the last started intent targets the expected screen; the starter is then
        // paused and stopped as it would be when the new screen covers it.
        Intent intent = AppHost.started(from.get(), type);
        from.pause().stop();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Whether the server signs this user in with this password (a second device asks). */
    private static boolean serverAccepts(String email, String password) throws Exception {
        Peer peer = new Peer();
        peer.send(User.login(email, password));
        // The first frame carrying a payload is taken as the answer to the login; it counts as
        // accepted only if it holds a result.
        boolean ok = peer.await("\"payload\"").contains("\"result\"");
        peer.close();
        return ok;
    }

    /** Login screen → Sign up → the form filled and sent; returns the registration screen. */
    private RegistrationActivity signUp(String email) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.sign_up).performClick();
        RegistrationActivity reg = next(login, RegistrationActivity.class);
        type(reg, R.id.first, "Ada");
        type(reg, R.id.last, "Lovelace");
        type(reg, R.id.email, email);
        type(reg, R.id.password, "secret1");
        type(reg, R.id.phone, "5550100");
        // The form is sent only after the service reports a live connection, so the request goes
        // out over an open socket.
        AppHost.waitFor(() -> service.lastConnectionEvent().connected, 5000);
        reg.findViewById(R.id.next).performClick();
        // Returns right after the click; callers wait for the outcome they expect, either the
        // screen finishing or a dialog.
        return reg;
    }

    private ActivityController<ProfileEditorActivity> signUpToPhotoStep() throws Exception {
        RegistrationActivity reg = signUp("ada@example.com");
        // The registration screen finishes once sign-up succeeds; the phone is then read back from
        // the stored account and the credentials tried on the server before the photo step is
        // built from the intent the screen started.
        AppHost.waitFor(reg::isFinishing, 5000);
        assertEquals("5550100", AccountManager.get(reg).getUserData(User.getAccount(), User.ACCOUNT_PHONE));
        assertTrue(serverAccepts("ada@example.com", "secret1"));
        return Robolectric.buildActivity(ProfileEditorActivity.class, AppHost.started(reg, ProfileEditorActivity.class)).setup();
    }

    private static void assertConversationsWithContactsOnTop(Activity photo) {
        Intent intent = AppHost.started(photo, ConversationActivity.class);
        // The conversation list must itself start the contacts screen as soon as it is set up,
        // which is what puts contacts on top.
        AppHost.started(Robolectric.buildActivity(ConversationActivity.class, intent).setup().get(), ContactActivity.class);
    }

    @Test
    public void signUpThenSkipThePhotoShowsConversationsWithContactsOnTop() throws Exception {
        ProfileEditorActivity photo = signUpToPhotoStep().get();
        photo.findViewById(R.id.skip).performClick();
        assertConversationsWithContactsOnTop(photo);
    }

    @Test
    public void signUpWithAPhotoChosenInTheGalleryUploadsItAsTheAvatar() throws Exception {
        // The picture goes into the media store first, so the gallery picker opened later has it
        // to list.
        File png = AppHost.onePicture();
        ActivityController<ProfileEditorActivity> step = signUpToPhotoStep();
        ProfileEditorActivity photo = step.get();
        // choosePhoto returns the picker, which must have finished after handing back its result.
        assertTrue(AppHost.choosePhoto(step).isFinishing());
        photo.findViewById(R.id.next).performClick();
        AppHost.waitFor(photo::isFinishing, 5000);
        String avatar = User.getAvatarUrl();
        // The avatar is fetched from the URL the app stored, and its bytes must equal the PNG
        // written earlier.
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }
        assertConversationsWithContactsOnTop(photo);
    }

    @Test
    public void signUpWithATakenEmailShowsTheSignUpMessage() throws Exception {
        // The address is taken on the server beforehand, with a different password and name.
        Peer.register("ada@example.com", "other1", "Ada", "Byron").close();
        RegistrationActivity reg = signUp("ada@example.com");
        // The refusal arrives asynchronously, so the test waits until a message dialog sits under
        // the tag; the screen must stay open and no account be stored.
        AppHost.waitFor(() -> reg.getSupportFragmentManager().findFragmentByTag("dialog") instanceof app.core.MessageDialogFragment, 5000);
        DialogFragment shown = (DialogFragment) reg.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Username has already been taken", shown.getArguments().getString("message"));
        assertNull(User.getAccount());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void forgotPasswordShowsTheSuccessBannerOrForAnUnknownEmailTheErrorBanner() throws Exception {
        Peer.register("bob@example.com", "secret1", "Bob", "Byte").close();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        TextView banner = (TextView) forgot.findViewById(R.id.notification);

        type(forgot, R.id.email, "bob@example.com");
        forgot.findViewById(R.id.send).performClick();
        String success = forgot.getString(R.string.forgot_password_success);
        // contentEquals compares the banner's CharSequence by content; the same banner is reused
        // for the second, unknown address.
        AppHost.waitFor(() -> success.contentEquals(banner.getText()), 5000);

        type(forgot, R.id.email, "nobody@example.com");
        forgot.findViewById(R.id.send).performClick();
        String error = forgot.getString(R.string.forgot_password_error);
        AppHost.waitFor(() -> error.contentEquals(banner.getText()), 5000);
    }

    /** Opens Settings and taps the entry with this title. */
    private static ActivityController<SettingsActivity> tapInSettings(String title) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // Only top-level entries are searched, and every entry whose title matches is clicked.
            if (title.contentEquals(p.getTitle())) p.performClick(screen);
        }
        return settings;
    }

    private ChangePasswordActivity changePassword(String oldPassword, String newPassword) throws Exception {
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        ChangePasswordActivity change = next(tapInSettings("Change password"), ChangePasswordActivity.class);
        // The confirm field takes the old password and the password field the new one.
        type(change, R.id.confirm, oldPassword);
        type(change, R.id.password, newPassword);
        change.findViewById(R.id.send).performClick();
        return change;
    }

    @Test
    public void changePasswordStoresTheNewOneAndTheNextSignInNeedsIt() throws Exception {
        ChangePasswordActivity change = changePassword("secret1", "better2");
        AppHost.waitFor(change::isFinishing, 5000);
        assertTrue(User.checkPassword("better2"));
        assertTrue(serverAccepts("ada@example.com", "better2"));
        // The old password must now be refused by the server, not only the new one accepted.
        assertFalse(serverAccepts("ada@example.com", "secret1"));
    }

    @Test
    public void aPasswordChangeAnsweredWhileTheScreenIsInTheBackgroundIsStillStored() throws Exception {
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        ActivityController<SettingsActivity> settings = tapInSettings("Change password");
        Intent intent = AppHost.started(settings.get(), ChangePasswordActivity.class);
        settings.pause().stop();
        ActivityController<ChangePasswordActivity> step = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup();
        ChangePasswordActivity change = step.get();
        type(change, R.id.confirm, "secret1");
        type(change, R.id.password, "better2");
        change.findViewById(R.id.send).performClick();
        // the user leaves the app before the answer comes
        step.pause().saveInstanceState(new Bundle()).stop();
        // The screen was saved and stopped before the answer came, a state in which committing a
        // fragment transaction throws; the answer must still finish the screen, store the password
        // and leave no dialog behind.
        AppHost.waitFor(change::isFinishing, 5000);
        assertTrue(User.checkPassword("better2"));
        assertNull(change.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void aWrongOldPasswordIsRefusedWithoutARequest() throws Exception {
        ChangePasswordActivity change = changePassword("wrong-one", "better2");
        // The error shows at once with no wait, and the empty dialog tag shows no dialog was added
        // for a request.
        assertEquals(change.getString(R.string.reset_password_error), ((TextView) change.findViewById(R.id.notification)).getText().toString());
        assertNull(change.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Gives any request that went out despite the check time to reach the server before the
        // old password is tried there.
        Thread.sleep(300);
        assertTrue(serverAccepts("ada@example.com", "secret1"));
        assertTrue(User.checkPassword("secret1"));
    }

    private String pushId(String user) throws Exception {
        // Reads the stub server's private accounts map by reflection, keyed by user, then the push
        // id stored on that account.
        Field accounts = ChatStubServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object account = ((Map<?, ?>) accounts.get(server)).get(user);
        Field pushId = account.getClass().getDeclaredField("pushId");
        pushId.setAccessible(true);
        return (String) pushId.get(account);
    }

    @Test
    public void logOutRemovesTheAccountDropsThePushIdAndShowsTheLoginScreen() throws Exception {
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        // The push id reaches the server asynchronously after sign-in, so the test waits for it
        // before logging out.
        AppHost.waitFor(() -> pushId("ada@example.com") != null, 5000);

        ActivityController<SettingsActivity> settings = tapInSettings("Log out");
        AppHost.waitFor(() -> User.getAccount() == null && pushId("ada@example.com") == null, 5000);

        Intent chats = AppHost.started(settings.get(), ConversationActivity.class);
        // with no account the conversation list finishes in onCreate (the system goes no further)
        ConversationActivity list = Robolectric.buildActivity(ConversationActivity.class, chats).create().get();
        assertTrue(list.isFinishing());
        // The finished list must have started the login screen, whose sign-in button is then
        // visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AppHost.started(list, LoginActivity.class)).setup().get();
        assertTrue(login.findViewById(R.id.sign_in).isShown());
    }

    @Test
    public void settingsKeepTheThreeNotificationSwitches() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        String[] keys = {settings.getString(R.string.key_msg), settings.getString(R.string.key_ach), settings.getString(R.string.key_vib)};
        // Defaults in key order: the first two switches start on and the third off.
        boolean[] defaults = {true, true, false};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        for (int i = 0; i < 3; i++) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(keys[i]);
            assertEquals(defaults[i], box.isChecked());
            box.performClick(screen);
            // Each click flips the box and writes the flipped value to the default shared
            // preferences; if nothing were written, getBoolean would return the default and fail.
            assertEquals(!defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
        // A new settings screen must show the flipped values, which shows they persist beyond the
        // first screen.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            assertEquals(!defaults[i], ((CheckBoxPreference) again.findPreference(keys[i])).isChecked());
        }
    }

    @Test
    public void anAddAccountRequestOpensTheLoginScreenWhichHandsTheResultBack() throws Exception {
        Peer.register("ada@example.com", "secret1", "Ada", "Lovelace").close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle result) { answer[0] = result; }
            @Override public void onRequestContinued() {}
            // An error stores an empty bundle so the waits end; the account name and type checks
            // then fail.
            @Override public void onError(int code, String message) { answer[0] = new Bundle(); }
        };
        CyfrAuthService auth = Robolectric.buildService(CyfrAuthService.class).create().get();
        // Binds the authenticator service with the authenticator action and calls addAccount as
        // the account manager would; the first answer carries the intent that opens the login
        // screen.
        IAccountAuthenticator.Stub.asInterface(auth.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
                .addAccount(response, "com.alvatro.cyfr", null, null, new Bundle());
        Intent open = answer[0].getParcelable(AccountManager.KEY_INTENT);
        // Cleared so the later wait notices only the second answer, the one the login screen sends
        // back.
        answer[0] = null;

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        type(login, R.id.username, "ada@example.com");
        type(login, R.id.password, "secret1");
        AppHost.waitFor(() -> service.lastConnectionEvent().connected, 5000);
        login.findViewById(R.id.sign_in).performClick();
        AppHost.waitFor(() -> answer[0] != null, 5000);
        assertEquals("ada@example.com", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.alvatro.cyfr", answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The login screen opened from the authenticator's intent must report RESULT_OK and finish
        // after handing the account back.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }
}
