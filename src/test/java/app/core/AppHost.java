package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.alvatro.cyfr.LoginActivity;
import com.alvatro.cyfr.R;

import com.squareup.picasso.Picasso;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android host's part in tests: each app start gets a fresh process there, so the statics the
 * JDK and Picasso allow to be set once are cleared after each test; the chat service is created
 * and handed to bindService; the main looper runs while a test waits.
 */
public final class AppHost {

    private AppHost() {}

    private static ServiceController<ChatService> chatService;

    /**
     * Ends the process as the host does: the chat service stops, and what a new process would not have
     * is cleared: the URL handler factory, Picasso's singleton, the bus.
     */
    public static void endProcess() throws Exception {
        if (chatService != null) {
            chatService.destroy();
            chatService = null;
        }
        set(URL.class, null, "factory", null);
        set(Picasso.class, null, "singleton", null);
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = MainApplication.eventBus.getClass().getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(MainApplication.eventBus)).clear();
        }
    }

    /** Clears ContactResolver's process-wide cache and registration, which a new process would not have. */
    public static void forgetContacts() throws Exception {
        set(ContactResolver.class, null, "registered", false);
        for (String name : new String[]{"listeners", "contactsByUsername", "contactIds", "lastFetchTimes"}) {
            Field field = ContactResolver.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            else ((java.util.Set<?>) value).clear();
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Creates the chat service as the host would on the first bindService, and hands out its binder. */
    public static ChatService startChatService() {
        Application app = RuntimeEnvironment.getApplication();
        chatService = Robolectric.buildService(ChatService.class).create();
        ChatService service = chatService.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.onBind(new Intent(app, ChatService.class)));
        return service;
    }

    /**
     * Registers the user on the stub server from a second device, then signs in on the login screen as
     * a user does, and waits until the account is stored. Returns the login screen.
     */
    public static LoginActivity signIn(ChatService service, String email, String password, String first, String last)
            throws Exception {
        Peer.register(email, password, first, last).close();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        waitFor(() -> service.lastConnectionEvent().connected, 5000);
        login.findViewById(R.id.sign_in).performClick();
        waitFor(() -> AccountManager.get(login).getAccountsByType("com.alvatro.cyfr").length == 1, 5000);
        return login;
    }

    /** The device's media store, holding the one picture a test puts there. */
    public static final class MediaStore extends ContentProvider {
        static File picture;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "mime_type", "_size", "orientation", "date_added"});
            cursor.addRow(new Object[]{1, picture.getPath(), "image/png", picture.length(), 0, 1});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Puts one picture in the device's media store and returns its file. */
    public static File onePicture() throws Exception {
        MediaStore.picture = File.createTempFile("picture", ".png");
        MediaStore.picture.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", MediaStore.picture);
        Robolectric.setupContentProvider(MediaStore.class, "media");
        return MediaStore.picture;
    }

    /** The intent the screen started last, which must be for the given screen. */
    public static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * On the photo step, taps "select", picks the one picture in the gallery picker and hands the
     * picker's result back to the resumed step, as a user and the host do. Returns the picker.
     */
    public static GalleryPickerActivity choosePhoto(ActivityController<ProfileEditorActivity> step) throws Exception {
        ProfileEditorActivity photo = step.get();
        photo.findViewById(R.id.select).performClick();
        Intent pick = started(photo, GalleryPickerActivity.class);
        step.pause().stop();
        GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, pick).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gallery);
        waitFor(() -> grid.getChildCount() == 2 && grid.getChildAt(1).isClickable(), 5000);
        grid.getChildAt(1).performClick();
        step.restart();
        shadowOf(photo).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        step.resume();
        return picker;
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // Counted in real sleeps: Robolectric's clock moves when the app's threads sleep.
        for (long waited = 0; ; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (waited > timeoutMillis) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
