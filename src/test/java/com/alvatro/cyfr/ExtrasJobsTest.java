/*
 * Robolectric tests that drive the app's extra screens end to end against a ChatStubServer, with
 * the chat service started before each test and the process ended after. Each test signs Ada in,
 * either directly through AppHost or through the login screen after a second Peer device has
 * stored rewards. It then opens a screen from the conversation drawer or by intent and works its
 * views. Checks cover toasts, menus, views, rewards posted on the event bus and the frames that a
 * Peer named Bob receives from the server. Helpers build menus, send chats, search view trees and
 * synthesise fling gestures, and two nested classes record bus rewards and deny location access.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import app.core.AppHost;
import app.core.AutoResponseActivity;
import app.core.Card;
import app.core.ChatMessage;
import app.core.ChatService;
import app.core.DazzlActivity;
import app.core.DazzlComposeActivity;
import app.core.DazzlTextView;
import app.core.MainApplication;
import app.core.OffersWebActivity;
import app.core.RemoteClient;
import app.core.Reward;
import app.core.RewardActivity;
import app.core.UserSearch;
import app.core.EmptyMessage;
import app.core.HistoryRequest;
import app.core.Peer;
import chatstub.ChatStubServer;
import com.alvatro.cyfr.fragments.EmojiKeyboard;
import com.alvatro.cyfr.models.Achievements;
import com.alvatro.cyfr.models.User;
import com.squareup.otto.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {

    /**
     * Started in start and stopped in stop around every test.
     */
    private ChatStubServer server;
    /**
     * The chat service each test signs in on; signInHaving also reads its last connection event.
     */
    private ChatService service;

    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        service = AppHost.startChatService();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, pass or fail, so the next test starts from a new server and a new
        // process.
        server.stop();
        AppHost.endProcess();
    }

    /** The auto-response entry of a screen's menu, as prepared for showing. */
    private static MenuItem autoResponseEntry(Activity screen) {
        // A new MenuBuilder is filled and prepared on every call, so the entry's visibility
        // reflects the screen's state at that moment.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.auto_res);
    }

    private static void chat(Peer peer, String to, String text) throws Exception {
        // The sender is always Bob's address, whatever peer is passed; the text goes on the front
        // of a card of type chat.
        ChatMessage message = new ChatMessage();
        message.setFrom("bob@example.com");
        message.setTo(to);
        message.setPayload(new Card.Builder("chat").setFront(text).build());
        peer.send(message);
    }

    @Test
    public void anAutoResponseIsSetAnsweredOfferedAgainAndCleared() throws Exception {
        // Bob is registered on the server first so that Ada's auto-response has someone to answer.
        Peer bob = Peer.register("bob@example.com", "secret2", "Bob", "Byte");
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        ConversationActivity convo = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // With no auto-response set yet, the menu entry starts hidden.
        assertFalse(autoResponseEntry(convo).isVisible());

        // Drawer row 2 starts the auto-response screen, which is then built from the intent the
        // conversation screen started.
        convo.drawerList.performItemClick(null, 2, 2);
        AutoResponseActivity screen = Robolectric.buildActivity(AutoResponseActivity.class,
                shadowOf(convo).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.custom)).setText("Out sailing");
        // Done sits in the action bar's custom view, not the menu; the wait lets the save finish
        // before the toast and stored text are checked.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        AppHost.waitFor(screen::isFinishing, 5000);
        assertEquals(convo.getString(R.string.successful_autorespond), ShadowToast.getTextOfLatestToast());
        assertEquals("Out sailing", User.getAutoResponse());
        // Once set, the entry shows on the conversation screen and also on a chat screen opened to
        // Bob.
        assertTrue(autoResponseEntry(convo).isVisible());
        Intent toBob = new Intent(convo, ChatActivity.class).putExtra("uid", "bob@example.com").putExtra("type", "chat");
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, toBob).setup().get();
        assertTrue(autoResponseEntry(chatScreen).isVisible());

        chat(bob, "ada@example.com", "Lunch?");
        // await returns the frame Bob receives that holds the reply text; it must also name Ada's
        // address in quotes.
        assertTrue(bob.await("Out sailing").contains("\"ada@example.com\""));

        // The menu entry opens the screen; the history offers the text again, newest first.
        convo.onOptionsItemSelected(autoResponseEntry(convo));
        screen = Robolectric.buildActivity(AutoResponseActivity.class, shadowOf(convo).getNextStartedActivity()).setup().get();
        ListView history = (ListView) screen.findViewById(android.R.id.list);
        // The history list fills later, so the wait ends once its adapter exists and holds five
        // entries.
        AppHost.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 5, 5000);
        EditText field = (EditText) screen.findViewById(R.id.custom);
        // Clearing the field first makes the next assertion depend only on the history click.
        field.setText("");
        history.performItemClick(null, 0, history.getAdapter().getItemId(0));
        assertEquals("Out sailing", field.getText().toString());

        // Cancel removes the auto-response rather than just closing; the toast and the hidden
        // entries on both screens confirm it.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_cancel).performClick();
        AppHost.waitFor(screen::isFinishing, 5000);
        assertEquals(convo.getString(R.string.removed_autorespond), ShadowToast.getTextOfLatestToast());
        assertFalse(autoResponseEntry(convo).isVisible() || autoResponseEntry(chatScreen).isVisible());
        // Nothing answers now: every frame up to the reply to a later request lacks the text.
        chat(bob, "ada@example.com", "Dinner?");
        // A get with an empty payload brings back a frame with a result field, which gives the
        // loop below a frame to stop at.
        HistoryRequest ping = new HistoryRequest();
        ping.setType("get");
        ping.setPayload(new EmptyMessage());
        bob.send(ping);
        // The empty starting frame passes the first check. After that, each frame Bob receives is
        // polled with a ten-second limit, and the loop exits on the first frame holding result
        // without checking that frame.
        for (String frame = ""; !frame.contains("\"result\""); frame = bob.frames.poll(10, TimeUnit.SECONDS))
            assertFalse(frame.contains("Out sailing"));
        bob.close();
    }

    /** The rewards the app posts on its bus (ChatService sends each to the server). */
    public static final class RewardLog {
        /**
         * Reward names in the order the bus delivered them; tests compare the whole list, so both
         * order and duplicates count.
         */
        final List<String> posted = new ArrayList<>();
        @Subscribe public void reward(Reward reward) { posted.add(reward.getReward()); }
    }

    /** The first view of the type under root, depth first, that the test accepts. */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        // Pre-order: the root is tried before its children, and the first match in child order
        // wins; null means no view of that type passes the test.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        return null;
    }

    private static void fling(View view, float fromX, float toX) {
        // All events share one down time; the moves come 10 ms apart and the up comes at 40 ms,
        // all at y 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // Four equal steps: fling(view, 700, 100) moves through 550, 400 and 250 and ends at 100.
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** A second device signed in as the user records rewards earned before this device signs in. */
    private void signInHaving(String... rewards) throws Exception {
        // Registering as Ada from another Peer stores rewards on the server before the device
        // under test knows the user.
        Peer ada = Peer.register("ada@example.com", "secret1", "Ada", "Lovelace");
        for (String reward : rewards) {
            HistoryRequest earned = new HistoryRequest();
            earned.setFrom("ada@example.com");
            earned.setType("set");
            earned.setPayload(new Reward(reward));
            ada.send(earned);
            // Waiting for each result before the next send stores the rewards one at a time and in
            // order.
            ada.await("\"result\"");
        }
        ada.close();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        // Sign-in is pressed only after the chat service reports a connection, and the helper
        // returns once the app holds an account.
        AppHost.waitFor(() -> service.lastConnectionEvent().connected, 5000);
        login.findViewById(R.id.sign_in).performClick();
        AppHost.waitFor(() -> User.getAccount() != null, 5000);
    }

    @Test
    public void aDazzlIsComposedPlayedSteppedByFlingsAndRewarded() throws Exception {
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        // Registered before the dazzl is played so the log catches every reward it posts.
        RewardLog log = new RewardLog();
        MainApplication.eventBus.register(log);
        ConversationActivity convo = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // Drawer row 3 opens the dazzl composer.
        convo.drawerList.performItemClick(null, 3, 3);
        DazzlComposeActivity compose = Robolectric.buildActivity(DazzlComposeActivity.class,
                shadowOf(convo).getNextStartedActivity()).setup().get();

        ((EditText) compose.findViewById(R.id.input)).setText("Party ");
        ((EditText) compose.findViewById(R.id.input)).setSelection(6);
        // The cursor at 6, the end of the typed text, is where the picked emoji lands, as the
        // expected text below shows.
        compose.findViewById(R.id.emoji_btn).performClick();
        // The emoji grid fills later, so the search waits for a non-empty GridView under aux, then
        // runs again to get it.
        AppHost.waitFor(() -> find(compose.findViewById(R.id.aux), GridView.class, g -> g.getCount() > 0) != null, 5000);
        GridView emoji = find(compose.findViewById(R.id.aux), GridView.class, g -> g.getCount() > 0);
        // Kept so that the expected text can use the emoji's value.
        EmojiKeyboard.Emoji picked = (EmojiKeyboard.Emoji) emoji.getItemAtPosition(0);
        emoji.performItemClick(null, 0, 0);
        ((Spinner) compose.findViewById(R.id.font_size)).setSelection(1);
        ((Spinner) compose.findViewById(R.id.font_style)).setSelection(0);
        compose.findViewById(R.id.dazzl).performClick();

        Intent play = shadowOf(compose).getNextStartedActivity();
        ShadowChoreographer.setPaused(true);  // the marquee asks for every frame: idling would never end
        DazzlActivity dazzl = Robolectric.buildActivity(DazzlActivity.class, play).setup().get();
        DazzlTextView view = (DazzlTextView) dazzl.findViewById(R.id.dazzl);
        // The shown text is the composed text with one space added on each side.
        assertEquals(" Party " + picked.value + " ", view.getText().toString());
        // Font size index 1 is expected to give 160 scaled pixels: where scaledDensity is 2 that
        // is 320 px, within half a pixel.
        assertEquals(160f * dazzl.getResources().getDisplayMetrics().scaledDensity, view.getTextSize(), 0.5f);
        // Style index 0 is expected to give white text on a black background.
        assertEquals(Color.WHITE, view.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());

        // A right-to-left fling switches the mode to flash, and a left-to-right fling switches it
        // back to normal.
        fling(view, 700, 100);
        assertEquals(DazzlTextView.DazzlMode.FLASH, view.mode);
        fling(view, 100, 700);
        assertEquals(DazzlTextView.DazzlMode.NORMAL, view.mode);

        // Playing posts the first-dazzl reward and then the regular one, in that order.
        assertEquals(Arrays.asList(Reward.FIRST_MANUAL_DAZZL.getReward(), Reward.MANUAL_DAZZL.getReward()), log.posted);
        // The server has them: another user finds both on the profile.
        Peer bob = Peer.register("bob@example.com", "secret2", "Bob", "Byte");
        // The anonymous subclass sets its type and payload in an instance initializer; the answer
        // to the search for ada arrives in a frame containing result.
        bob.send(new HistoryRequest() {{ setType("get"); setPayload(new UserSearch("ada")); }});
        String found = bob.await("\"result\"");
        assertTrue(found.contains(Reward.FIRST_MANUAL_DAZZL.getReward()) && found.contains(Reward.MANUAL_DAZZL.getReward()));
        bob.close();
    }

    @Test
    public void theFirstDazzlRewardIsNotSentAgainOnceEarned() throws Exception {
        // Ada already holds the first-dazzl reward on the server before this device signs in.
        signInHaving(Reward.FIRST_MANUAL_DAZZL.getReward());
        // Registered after sign-in, so only the rewards from playing are logged.
        RewardLog log = new RewardLog();
        MainApplication.eventBus.register(log);
        // Started straight from an intent carrying the dazzl text, without the composer.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), DazzlActivity.class).putExtra("dazzl", "Again");
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(DazzlActivity.class, play).setup();
        assertEquals(Arrays.asList(Reward.MANUAL_DAZZL.getReward()), log.posted);
    }

    @Test
    public void theOffersPageLoadsWithNameCountryAndLastLocation() throws Exception {
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Set as the last known GPS location so that the screen can read it without a live fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ConversationActivity convo = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // Drawer row 6 opens the offers screen.
        convo.drawerList.performItemClick(null, 6, 6);
        OffersWebActivity offers = Robolectric.buildActivity(OffersWebActivity.class,
                shadowOf(convo).getNextStartedActivity()).setup().get();

        AppHost.waitFor(() -> shadowOf(offers.webView).getLastLoadedUrl() != null, 5000);
        String url = shadowOf(offers.webView).getLastLoadedUrl();
        // The URL must end with the country of the JVM default locale, then the coordinates in
        // plain decimal form; the URL itself is the failure message.
        assertTrue(url, url.endsWith("&country=" + Locale.getDefault().getCountry() + "&lat=48.5&lng=2.25"));
        // The web view stays invisible until the chrome client reports 100 percent, then it shows
        // and the progress view is gone.
        assertEquals(View.INVISIBLE, offers.webView.getVisibility());
        shadowOf(offers.webView).getWebChromeClient().onProgressChanged(offers.webView, 100);
        assertEquals(View.VISIBLE, offers.webView.getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.progress).getVisibility());
        // What the page would show: the server names the user it was asked for.
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("(user ada@example.com)"));
        }
    }

    /** The device's location manager when the app may not read locations. */
    @Implements(LocationManager.class)
    public static final class DeniedLocations extends ShadowLocationManager {
        /**
         * Every read of the last location throws, as Android does without the permission; only
         * tests that name this shadow in Config use it.
         */
        @Implementation
        protected Location getLastKnownLocation(String provider) {
            throw new SecurityException("location permission not granted");
        }
    }

    @Test
    @Config(shadows = DeniedLocations.class)
    public void withoutPlayServicesOrLocationAccessTheOffersPageLoadsAtZeroZero() throws Exception {
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
        RemoteClient.failure = 1;  // Play services missing: the screen asks LocationManager itself
        try {
            // Built directly, without the drawer; with both ways of getting a location
            // unavailable, the URL carries zero coordinates.
            OffersWebActivity offers = Robolectric.buildActivity(OffersWebActivity.class).setup().get();
            AppHost.waitFor(() -> shadowOf(offers.webView).getLastLoadedUrl() != null, 5000);
            String url = shadowOf(offers.webView).getLastLoadedUrl();
            assertTrue(url, url.endsWith("&lat=0&lng=0"));
        } finally {
            // Reset in finally so that a failed assertion cannot leave the static flag set for
            // later tests.
            RemoteClient.failure = 0;
        }
    }

    @Test
    public void aWebLinkOpensOnlyPagesOfTheAppsOwnServer() {
        // The custom cyfr-web scheme is rewritten to http for the stub server's address and port.
        WebViewActivity own = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cyfr-web://127.0.0.1:8080/offers"))).setup().get();
        assertEquals("http://127.0.0.1:8080/offers", shadowOf(own.webView).getLastLoadedUrl());
        // Any other host makes the screen finish without loading anything.
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cyfr-web://example.com/page"))).setup().get();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other.webView).getLastLoadedUrl());
    }

    @Test
    public void achievementsMarkTheUsersRewardsAndARewardPushOpensTheOneItNames() throws Exception {
        // Ada has earned FIRST_MESSAGE on the server before this device signs in.
        signInHaving(Achievements.FIRST_MESSAGE);
        ConversationActivity convo = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // Drawer row 8 opens the reward catalogue.
        convo.drawerList.performItemClick(null, 8, 8);
        RewardActivity catalogue = Robolectric.buildActivity(RewardActivity.class,
                shadowOf(convo).getNextStartedActivity()).setup().get();
        ListView list = (ListView) catalogue.findViewById(R.id.rewards);
        // One row per achievement; earned rows draw at full alpha and unearned ones at about 0.4.
        assertEquals(Achievements.sAchievements.size(), list.getAdapter().getCount());
        assertEquals(1f, list.getAdapter().getView(1, null, list).getAlpha(), 0f);  // FIRST_MESSAGE
        assertEquals(0.4f, list.getAdapter().getView(0, null, list).getAlpha(), 0.01f);
        assertEquals(View.GONE, catalogue.findViewById(R.id.reward_detail).getVisibility());

        // A cloud messaging push with the package name as its category, type reward and the
        // achievement key.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.alvatro.cyfr")
                .putExtra("type", "reward").putExtra("key", Achievements.FIRST_MESSAGE).putExtra("message", "Well done");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Idling the main looper lets the broadcast reach its receiver and post the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is tagged with the key and numbered with the key's hashCode.
        Notification shown = shadowOf(nm).getNotification(Achievements.FIRST_MESSAGE, Achievements.FIRST_MESSAGE.hashCode());
        // The pending intent can hold several intents; the last one is the screen it opens.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        RewardActivity detail = Robolectric.buildActivity(RewardActivity.class, opens[opens.length - 1]).setup().get();
        // Opened with that intent, the catalogue shows the detail panel with the achievement's
        // title and completion text.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reward_detail).getVisibility());
        assertEquals(detail.getString(R.string.firstmessage_title),
                ((TextView) detail.findViewById(R.id.reward_detail_title)).getText().toString());
        assertEquals(detail.getString(R.string.firstmessage_compl),
                ((TextView) detail.findViewById(R.id.reward_detail_text)).getText().toString());
    }
}
