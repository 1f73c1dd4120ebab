/*
 * Robolectric tests for the dictionary of short forms and for the wishlist, run against a
 * ChatStubServer with the chat service started before each test and the process ended after.
 * Dictionary tests add entries through the footer row of the edit screen. They then check the
 * list, its meaning counts, search, clipboard copy, the provider's rows and the chat's
 * DictionaryCache. Wishlist tests sign the user up both on the server and on the device, and seed
 * or read the server through serverCall as if from another device. They edit items in the details
 * screen, then check the server, the local provider, alarms and the reminder notification.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvatro.cyfr.models.DictionaryItem;
import com.alvatro.cyfr.models.User;
import com.alvatro.cyfr.models.Wishlist;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.AppHost;
import app.core.DictionaryActivity;
import app.core.DictionaryCache;
import app.core.DictionaryLoadTask;
import app.core.LyngoEditActivity;
import app.core.Peer;
import app.core.WishlistActivity;
import app.core.WishlistDetailsActivity;
import chatstub.ChatStubServer;

@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

    /**
     * Shared by signedUp and serverCall so that the device account and the HTTP Basic credentials
     * match the registered user.
     */
    private static final String EMAIL = "ada@example.com", PASSWORD = "secret1";

    private ChatStubServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        AppHost.startChatService();
        // The application is kept for system services and the content resolver.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        AppHost.endProcess();
    }

    // ---- dictionary ----

    private static void addMeaning(LyngoEditActivity edit, String meaning) {
        // The footer row for new meanings is the list's last child.
        ListView list = (ListView) edit.findViewById(android.R.id.list);
        View footer = list.getChildAt(list.getChildCount() - 1);
        ((EditText) footer.findViewById(R.id.dictionary_item_meaning)).setText(meaning);
        // In the footer, the button with the delete id adds the typed meaning; in a saved row the
        // same button deletes the meaning, as later tests use.
        footer.findViewById(R.id.dictionary_item_delete_meaning).performClick();
    }

    private static LyngoEditActivity addLyngo(String lingo, String... meanings) throws Exception {
        // Entries are added as they are typed, with no separate save step before the later checks.
        LyngoEditActivity edit = Robolectric.buildActivity(LyngoEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.lingo)).setText(lingo);
        for (String meaning : meanings) addMeaning(edit, meaning);
        return edit;
    }

    private static int rows(ListView list) throws Exception {
        AppHost.waitFor(() -> list.getAdapter() != null, 5000);
        // Only data rows are counted: with one footer and one entry the adapter holds 2 and this
        // returns 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void aStartWithoutTheDictionaryAssetLeavesAnEmptyDictionary() throws Exception {
        // Running the task on the calling thread and then calling get makes the load finish before
        // the checks run.
        new DictionaryLoadTask().executeOnExecutor(Runnable::run).get();
        assertTrue(User.needsDictionary());
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        assertEquals(0, rows((ListView) dictionary.findViewById(android.R.id.list)));
    }

    @Test
    public void anAddedLyngoIsListedWithItsMeaningCountAndKnownToTheChat() throws Exception {
        // Typed in upper case, the entry is listed and cached in lower case.
        addLyngo("BRB", "be right back", "bathroom break");
        // The range starts at index 3, where brb begins in "ok brb".
        assertTrue(DictionaryCache.instance.findRanges("ok brb").contains(new DictionaryCache.TranslationRange("brb", 3)));

        WishlistActivity wishlist = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        ListView drawer = (ListView) wishlist.findViewById(R.id.left_drawer);
        // Drawer row 4 of the wishlist screen opens the dictionary.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Intent opened = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), opened.getComponent().getClassName());
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class, opened).setup().get();
        ListView list = (ListView) dictionary.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list) == 1, 5000);
        View row = list.getChildAt(0);
        assertEquals("brb", ((TextView) row.findViewById(R.id.lingo)).getText().toString());
        // The count column shows the number of meanings, two here.
        assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.count).getVisibility());

        // Clicking a row opens the edit screen in edit mode for that short form.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent edit = shadowOf(dictionary).getNextStartedActivity();
        assertEquals(LyngoEditActivity.ACTION_EDIT, edit.getAction());
        assertEquals("brb", edit.getStringExtra(LyngoEditActivity.EXTRA_LINGO));
    }

    @Test
    public void editingALyngoAddsAndDeletesMeaningsAndTheChatCacheFollows() throws Exception {
        addLyngo("lol", "laughing out loud");
        Intent intent = new Intent(app, LyngoEditActivity.class).setAction(LyngoEditActivity.ACTION_EDIT)
                .putExtra(LyngoEditActivity.EXTRA_LINGO, "lol");
        // Reopened in edit mode by its short form, the screen loads the stored meanings.
        LyngoEditActivity edit = Robolectric.buildActivity(LyngoEditActivity.class, intent).setup().get();
        ListView list = (ListView) edit.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list) == 1, 5000);

        // With no meaning left after the delete, the chat cache no longer finds the short form.
        list.getChildAt(0).findViewById(R.id.dictionary_item_delete_meaning).performClick();
        AppHost.waitFor(() -> rows(list) == 0, 5000);
        assertTrue(DictionaryCache.instance.findRanges("lol").isEmpty());
        addMeaning(edit, "Lots of love");
        addMeaning(edit, "League of Legends");
        AppHost.waitFor(() -> rows(list) == 2, 5000);
        // Two meanings still give only one range for the single occurrence of lol.
        assertEquals(1, DictionaryCache.instance.findRanges("lol").size());
        // Meanings are stored in lower case and sorted ascending, so league of legends comes
        // before lots of love.
        Cursor meanings = app.getContentResolver().query(DictionaryItem.CONTENT_URI, new String[]{"expanded"},
                "short = ?", new String[]{"lol"}, "expanded ASC");
        assertTrue(meanings.moveToFirst());
        assertEquals("league of legends", meanings.getString(0));
        assertTrue(meanings.moveToNext());
        assertEquals("lots of love", meanings.getString(0));
        meanings.close();
    }

    @Test
    public void searchFiltersTheListAndCopyPutsTheShortFormOnTheClipboard() throws Exception {
        addLyngo("brb", "be right back");
        addLyngo("ttyl", "talk to you later");
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        ListView list = (ListView) dictionary.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows(list) == 2, 5000);

        MenuBuilder menu = new MenuBuilder(dictionary);
        dictionary.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // The query matches a meaning, not a short form, and filters the list down to the ttyl
        // row.
        search.setQuery("later", false);
        AppHost.waitFor(() -> rows(list) == 1, 5000);
        assertEquals("ttyl", ((TextView) list.getChildAt(0).findViewById(R.id.lingo)).getText().toString());

        // The long-press menu opens as an alert dialog; idling lays out its rows before the first
        // item is clicked, which puts the short form on the clipboard.
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(Looper.getMainLooper()).idle();
        items.performItemClick(items.getChildAt(0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("ttyl", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- wishlist ----

    /** Signs the user up on the server and stores the account on the device. */
    private void signedUp() throws Exception {
        // The peer is closed at once, since only the account on the server is needed.
        Peer.register(EMAIL, PASSWORD, "Ada", "Lovelace").close();
        // The device account's type is the package name, and it holds the same password.
        AccountManager.get(app).addAccountExplicitly(new Account(EMAIL, "com.alvatro.cyfr"), PASSWORD, null);
    }

    /** A request to the stub server as the user, from another device; gives the reply body. */
    private static String serverCall(String method, String path, String body) throws Exception {
        // Always the stub server on local port 8080, authenticated as the test user with HTTP
        // Basic credentials.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // A body is written only when one is given, and writing it switches the connection to
        // output.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or above fails the test before the body is read.
        assertTrue(c.getResponseCode() < 300);
        // The \A delimiter returns the whole reply as one token.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Opens the wishlist from drawer row 5 and waits for its rows. */
    private static WishlistActivity openWishlist(int rows) throws Exception {
        // Reached through the dictionary screen's drawer, so the drawer's routing is tested too.
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        ListView drawer = (ListView) dictionary.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        Intent opened = shadowOf(dictionary).getNextStartedActivity();
        assertEquals(WishlistActivity.class.getName(), opened.getComponent().getClassName());
        WishlistActivity wishlist = Robolectric.buildActivity(WishlistActivity.class, opened).setup().get();
        ListView list = (ListView) wishlist.findViewById(R.id.list);
        // The wait ends when the list holds exactly the expected number of items.
        AppHost.waitFor(() -> rows(list) == rows, 5000);
        return wishlist;
    }

    private static WishlistDetailsActivity details(Intent intent) {
        return Robolectric.buildActivity(WishlistDetailsActivity.class, intent).setup().get();
    }

    private static void save(WishlistDetailsActivity details) throws Exception {
        details.findViewById(R.id.save_button).performClick();
        // Either the screen finishing or the error dialog ends the wait, and callers assert which
        // one happened.
        AppHost.waitFor(() -> details.isFinishing()
                || details.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
    }

    @Test
    public void anItemAddedWithADateAndReminderIsSavedOnTheServer() throws Exception {
        signedUp();
        WishlistActivity wishlist = openWishlist(0);
        ListView list = (ListView) wishlist.findViewById(R.id.list);
        // The footer's name field and add button start a new item, which opens the details screen.
        View footer = list.getChildAt(list.getChildCount() - 1);
        ((EditText) footer.findViewById(R.id.dictionary_item_meaning)).setText("Scarf");
        footer.findViewById(R.id.dictionary_item_delete_meaning).performClick();

        WishlistDetailsActivity details = details(shadowOf(wishlist).getNextStartedActivity());
        ((EditText) details.findViewById(R.id.recipient)).setText("Mum");
        ((Spinner) details.findViewById(R.id.occasion)).setSelection(1);
        details.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) details.getSupportFragmentManager().findFragmentByTag("datepicker");
        // Next year keeps the chosen date in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        picker.onDayOfMonthSelected(year, Calendar.JUNE, 14);
        picker.getView().findViewById(R.id.done).performClick();
        assertEquals("June 14, " + year, ((Button) details.findViewById(R.id.date)).getText().toString());
        ((ToggleButton) details.findViewById(R.id.reminder)).setChecked(true);
        save(details);

        assertTrue(details.isFinishing());
        String stored = serverCall("GET", "/wishlist", null);
        assertTrue(stored, stored.contains("\"name\":\"Scarf\"") && stored.contains("\"for\":\"Mum\"")
                && stored.contains("\"occasion\":\"Anniversary\""));
        AppHost.waitFor(() -> rows(list) == 1, 5000);
        // The alarm must fire at the start of the chosen day: clear zeroes every field, so only
        // year, month and day are set, in the default time zone.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(year, Calendar.JUNE, 14);
        assertEquals(day.getTimeInMillis(), alarm.getTriggerAtMs());
    }

    @Test
    public void theServersItemsAreListedAndAnEditIsPutToTheServer() throws Exception {
        signedUp();
        // Posted as the user, as if from another device, before the app fetches the list.
        serverCall("POST", "/wishlist", "{\"name\":\"Book\",\"for\":\"Bob\",\"occasion\":\"Birthday\"}");
        WishlistActivity wishlist = openWishlist(1);
        ListView list = (ListView) wishlist.findViewById(R.id.list);
        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.dictionary_item_meaning);
        assertEquals("Book", name.getText().toString());

        // Clicking the name field opens the details screen for that item.
        name.performClick();
        WishlistDetailsActivity details = details(shadowOf(wishlist).getNextStartedActivity());
        assertEquals("Bob", ((EditText) details.findViewById(R.id.recipient)).getText().toString());
        ((EditText) details.findViewById(R.id.recipient)).setText("Carol");
        save(details);

        assertTrue(details.isFinishing());
        assertTrue(serverCall("GET", "/wishlist", null).contains("\"for\":\"Carol\""));
        // A single local row holding the new recipient shows the edit updated the item rather than
        // adding one.
        Cursor rows = app.getContentResolver().query(Wishlist.CONTENT_URI, new String[]{"recipient"}, null, null, null);
        assertEquals(1, rows.getCount());
        assertTrue(rows.moveToFirst());
        assertEquals("Carol", rows.getString(0));
        rows.close();
    }

    @Test
    public void deletingAnItemRemovesItFromTheServerAndTheDevice() throws Exception {
        signedUp();
        serverCall("POST", "/wishlist", "{\"name\":\"Book\",\"for\":\"Bob\",\"occasion\":\"Birthday\"}");
        WishlistActivity wishlist = openWishlist(1);
        ListView list = (ListView) wishlist.findViewById(R.id.list);
        list.getChildAt(0).findViewById(R.id.dictionary_item_delete_meaning).performClick();

        // The list is seen empty before the server is checked.
        AppHost.waitFor(() -> rows(list) == 0, 5000);
        assertFalse(serverCall("GET", "/wishlist", null).contains("Book"));
    }

    @Test
    public void aFailedSaveShowsTheErrorDialog() throws Exception {
        signedUp();
        // An item whose id the stub server was never given, so saving it fails.
        Wishlist gone = new Wishlist();
        gone.setItemId("deleted-elsewhere");
        gone.setName("Kite");
        WishlistDetailsActivity details = details(new Intent(app, WishlistDetailsActivity.class).putExtra("item", gone));
        save(details);

        // The screen stays open and shows the error dialog under the dialog tag.
        assertFalse(details.isFinishing());
        Fragment dialog = details.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof WishlistDetailsActivity.ErrorDialogFragment);
    }

    @Test
    public void theReminderAlarmPostsANotificationThatOpensTheItem() throws Exception {
        Wishlist item = new Wishlist();
        item.setItemId("w1");
        item.setName("Scarf");
        item.setFor("Mum");
        item.save();
        // Sending the reminder's pending intent now does what the alarm does when it fires.
        WishlistDetailsActivity.createPendingIntent(item).send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(123);
        assertNotNull(shown);
        assertEquals("Reminder: Scarf", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("For: Mum", shown.extras.getString(Notification.EXTRA_TEXT));
        // The second saved intent opens the details screen, with the item carried in the item
        // extra.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntents()[1];
        assertEquals(WishlistDetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Scarf", ((Wishlist) opens.getParcelableExtra("item")).getName());
    }
}
