/*
 * Robolectric tests that drive the app's push handling by broadcasting GCM-style receive intents
 * and checking the notifications that result. Before each test, start launches a fresh
 * ChatStubServer and chat service and looks up the NotificationManager. After each test, stop
 * shuts the server and ends the process through AppHost. A push intent is built by push, broadcast
 * by deliver, and found again by posted, which polls the shadow NotificationManager under a tag
 * that the tests set to the sender's uid. The settings test flips default shared-preference
 * switches between deliveries to check how each switch changes the result.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppHost;
import app.core.Card;
import app.core.ChatMessage;
import app.core.ChatService;
import app.core.Peer;
import chatstub.ChatStubServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private static final String BOB = "bob@example.com";
    private ChatStubServer server;
    private ChatService service;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        service = AppHost.startChatService();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");  // as the push service holds it
    }

    /** The notification under the tag once posted; the clock moves on so Picasso's batch is delivered. */
    private Notification posted(String tag) {
        // Advancing the main looper's fake clock runs every task due within the next 250 ms.
        // Because waitFor calls posted again and again, each poll moves the clock on by another
        // 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return shadowOf(notifications).getNotification(tag, tag.hashCode());
    }

    @After
    public void stop() throws Exception {
        server.stop();
        AppHost.endProcess();
    }

    private static Intent push(String type, String uid, String message) {
        // The uid goes into both "uid" and "key". The category is the app package, and the
        // timestamp is a fixed ISO-8601 UTC value, so the result never depends on the real clock.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.alvatro.cyfr").putExtra("type", type)
                .putExtra("uid", uid).putExtra("key", uid).putExtra("title", "Bob Byte").putExtra("message", message)
                .putExtra("timestamp", "2026-01-02T03:04:05.000Z");
    }

    /** Delivers the push as the system does and returns the notification it posted under the tag, or null. */
    private Notification deliver(Intent push, String tag) throws Exception {
        // The broadcast reaches the app's receivers the same way a system push does, so the
        // receiver runs on the main looper while posted idles it.
        app.sendBroadcast(push);
        try {
            // waitFor signals a timeout by throwing AssertionError. Catching that error turns
            // "nothing posted within 3 s" into a null result, which is how tests assert that a
            // push was suppressed, at the cost of a full 3-second wait.
            AppHost.waitFor(() -> posted(tag) != null, 3000);
        } catch (AssertionError none) {
            return null;
        }
        // Calling posted again idles the looper for another 250 ms and returns the notification as
        // it stands now.
        return posted(tag);
    }

    private void setting(int key, boolean on) {
        // The key is a string resource id, resolved to its text. commit writes synchronously, so
        // the next delivery reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
    }

    @Test
    public void aChatPushPostsANotificationThatOpensTheChat() throws Exception {
        Notification n = deliver(push("chat", BOB, "hi Ada"), BOB);
        assertEquals("Bob Byte", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi Ada", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A second sender posts under its own tag. Its content intent keeps its own uid, so
        // notifications from different peers do not share or overwrite each other's intent.
        Notification carol = deliver(push("chat", "carol@example.com", "me too"), "carol@example.com");
        Intent open = opened(n);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BOB, open.getStringExtra("uid"));
        assertEquals("chat", open.getStringExtra("type"));
        assertEquals("carol@example.com", opened(carol).getStringExtra("uid"));
    }

    /** The last intent that a tap on the notification starts. */
    private static Intent opened(Notification n) {
        // A PendingIntent can hold a stack of intents. The last one in that stack is the activity
        // that ends up on top.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        return opens[opens.length - 1];
    }

    @Test
    public void aChatMessageForAChatNotOnScreenIsNotified() throws Exception {
        // Bob is registered on ChatStubServer and sends a chat card to the signed-in Ada. The
        // notification must arrive through the chat service with no push broadcast, and waitFor
        // fails the test if none appears under Bob's tag within 5 s.
        Peer bob = Peer.register(BOB, "secret1", "Bob", "Byte");
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        ChatMessage m = new ChatMessage();
        m.setFrom(BOB);
        m.setTo("ada@example.com");
        m.setPayload(new Card.Builder("chat").setFront("are you there").build());
        bob.send(m);
        AppHost.waitFor(() -> posted(BOB) != null, 5000);
        bob.close();
    }

    @Test
    public void theSettingsSwitchesAreHonoured() throws Exception {
        // With the message switch off, a chat push posts nothing, but a reward push still posts.
        // That shows the switch governs only chat pushes.
        setting(R.string.key_msg, false);
        assertNull(deliver(push("chat", BOB, "muted"), BOB));
        assertNotNull(deliver(push("reward", "first_chat", "You did it"), "first_chat"));
        // The achievements switch suppresses reward pushes in the same way.
        setting(R.string.key_ach, false);
        assertNull(deliver(push("reward", "first_dazzl", "Again"), "first_dazzl"));

        setting(R.string.key_msg, true);
        Notification quiet = deliver(push("chat", BOB, "quiet"), BOB);
        // The vibration switch has not been set yet, so the vibrate bit in defaults is 0.
        assertEquals(0, quiet.defaults & Notification.DEFAULT_VIBRATE);
        // Cancelling first is needed because deliver accepts any notification under Bob's tag.
        // Without it, the earlier "quiet" notification would match at once and the vibrate check
        // would test the wrong notification.
        notifications.cancelAll();
        setting(R.string.key_vib, true);
        Notification buzz = deliver(push("chat", BOB, "buzz"), BOB);
        assertEquals(Notification.DEFAULT_VIBRATE, buzz.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void aPushWithAPictureShowsIt() throws Exception {
        // Only Bob's account on the server is needed, for upload authentication, so his connection
        // is closed right away.
        Peer.register(BOB, "secret1", "Bob", "Byte").close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The upload body is an 8x8 black PNG encoded in memory.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:8080/upload").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "image/png");
        upload.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((BOB + ":secret1").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = upload.getOutputStream()) {
            out.write(png.toByteArray());
        }
        String url = new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");

        app.sendBroadcast(push("chat", BOB, "look").putExtra("image_url", url));
        // The test passes only once the notification carries EXTRA_PICTURE. Idling inside posted
        // lets the image loader deliver the bitmap within the 5 s limit.
        AppHost.waitFor(() -> {
            Notification n = posted(BOB);
            return n != null && n.extras.getParcelable(Notification.EXTRA_PICTURE) != null;
        }, 5000);
    }
}
