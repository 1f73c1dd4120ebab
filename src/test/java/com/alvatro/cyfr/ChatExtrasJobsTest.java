/*
 * Robolectric tests that drive ChatActivity and its input, keyboard, picker and zoom screens
 * against a local stub chat server, while a registered peer reads every frame the app sends and
 * can send cards back. start() brings up the server, the chat service and the peer, and signs the
 * app in before any test body runs. Each test then opens a chat through openChat, acts on views,
 * and checks results in three places: views on screen, the peer's frames polled through
 * awaitFrame, and stored preferences or toasts. The main looper is paused, so helpers such as
 * settle and lastRow advance its clock before they read the UI.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import app.core.AppHost;
import app.core.AttachmentFragment;
import app.core.Card;
import app.core.ChatInputFragment;
import app.core.ChatMessage;
import app.core.ChatService;
import app.core.ImageGalleryFragment;
import app.core.KeyboardFragment;
import app.core.LocationFragment;
import app.core.MeaningFragment;
import app.core.PageCache;
import app.core.Peer;
import app.core.ProgressFragment;
import app.core.StickerGalleryFragment;
import app.core.TranslationSpan;
import app.core.TutorialDialog;
import app.core.ZoomImageActivity;
import chatstub.ChatStubServer;
import com.alvatro.cyfr.fragments.EmojiKeyboard;

@RunWith(RobolectricTestRunner.class)
public class ChatExtrasJobsTest {

    private ChatStubServer server;
    private ChatService service;
    private Peer bob;
    /**
     * Set by openChat and used by tests to drive the chat's lifecycle; one test replaces it with a
     * rebuilt activity and later calls act on that one.
     */
    private ActivityController<ChatActivity> controller;

    /**
     * The stub server starts first so the service and the peer have something to connect to, and
     * the peer is registered before the app signs in.
     */
    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        service = AppHost.startChatService();
        bob = Peer.register("bob@example.com", "secret1", "Bob", "Byte");
        AppHost.signIn(service, "ada@example.com", "secret1", "Ada", "Lovelace");
    }

    @After
    public void stop() throws Exception {
        // The peer closes before the server stops; AppHost.endProcess then ends the app-side state
        // the service and sign-in set up.
        bob.close();
        server.stop();
        AppHost.endProcess();
    }

    /**
     * setup() runs the activity from create through resume. The loop then taps each TutorialDialog
     * found under the "dialog" tag and idles the looper so the dismissal, and any next tutorial,
     * is processed. It stops as soon as the tag holds nothing or holds some other kind of
     * fragment, so a chat without tutorials returns at once.
     */
    private ChatActivity openChat(String uid) {
        Intent intent = new Intent().putExtra("uid", uid).putExtra("type", "chat").putExtra("display_name", "Bob");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        Fragment tutorial;
        while ((tutorial = chat.getSupportFragmentManager().findFragmentByTag("dialog")) instanceof TutorialDialog) {
            tutorial.getView().performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return chat;
    }

    /**
     * Finds the keyboard page whose "group_name" argument matches, skipping null slots in the
     * fragment list. When no page matches, it throws an AssertionError naming the group, so a
     * missing page fails the test with a clear message rather than a null error.
     */
    private static GridView emojiGrid(EmojiKeyboard keyboard, String group) {
        for (Fragment page : keyboard.getChildFragmentManager().getFragments())
            if (page != null && group.equals(page.getArguments().getString("group_name")))
                return (GridView) page.getView().findViewById(R.id.emoji);
        throw new AssertionError("no page " + group);
    }

    @Test
    public void anEmojiTapInsertsItAndIsKeptAsRecent() throws Exception {
        ChatActivity chat = openChat("bob@example.com");
        ChatInputFragment input = chat.chatInputFragment;
        input.getView().findViewById(R.id.emoji_btn_front).performClick();
        AppHost.waitFor(() -> input.getChildFragmentManager().findFragmentById(R.id.aux) instanceof EmojiKeyboard, 5000);
        EmojiKeyboard keyboard = (EmojiKeyboard) input.getChildFragmentManager().findFragmentById(R.id.aux);
        // Position 0 of the smiley page with no child view; the grid's click listener only needs
        // the position.
        emojiGrid(keyboard, "smiley").performItemClick(null, 0, 0);
        Editable text = input.frontInput.getText();
        // The expected text is one surrogate pair, so its length is 2 and the single ImageSpan
        // covers both chars.
        assertEquals("\ud83d\ude00", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertTrue(input.sendButton.isEnabled());

        keyboard.getView().findViewById(R.id.emoji_type_recent).performClick();
        AppHost.waitFor(() -> emojiGrid(keyboard, "recent_emoji").getCount() == 1, 5000);
        // The preferences are read only after pause and stop, and through waitFor, since the write
        // is not asserted to happen synchronously.
        controller.pause().stop();
        AppHost.waitFor(() -> chat.getSharedPreferences("recent_emoji", 0).getAll().containsKey("\ud83d\ude00"), 5000);
    }

    /**
     * Selects the word in the front field (dragged from its end back to its start when backwards) and adds a
     * meaning through the selection menu's "Add new Lyngo".
     */
    private static void addLyngo(ChatActivity chat, String word, String meaning, boolean backwards) throws Exception {
        EditText field = chat.chatInputFragment.frontInput;
        // indexOf finds the first occurrence of the word. For "ttyl then" start is 0, so the
        // forward selection is 0..4 and the backward one is setSelection(4, 0), anchored at the
        // end.
        int start = field.getText().toString().indexOf(word);
        if (backwards) field.setSelection(start + word.length(), start);
        else field.setSelection(start, start + word.length());
        // The field's own action-mode callback is prepared against a RoboMenu, with a null mode,
        // so the test can read the item title and click the item without a real action mode on
        // screen.
        ActionMode.Callback menu = field.getCustomSelectionActionModeCallback();
        RoboMenu items = new RoboMenu(chat);
        menu.onPrepareActionMode(null, items);
        assertEquals("Add new Lyngo", items.findItem(R.id.add_lyngo).getTitle());
        menu.onActionItemClicked(null, items.findItem(R.id.add_lyngo));
        // The meaning dialog is awaited under the "dialog" tag, filled in and confirmed. The final
        // wait for the tag to clear means the next addLyngo call starts with no dialog showing.
        AppHost.waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment, 5000);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(meaning);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("dialog") == null, 5000);
    }

    @Test
    public void aLyngoAddedFromTheSelectionMenuIsHighlightedAndItsChosenMeaningGoesWithTheCard() throws Exception {
        ChatActivity chat = openChat("bob@example.com");
        ChatInputFragment input = chat.chatInputFragment;
        input.frontInput.setText("ttyl then");
        // Before any meaning is added, the 9 chars of "ttyl then" carry no TranslationSpan.
        assertEquals(0, input.frontInput.getText().getSpans(0, 9, TranslationSpan.class).length);
        addLyngo(chat, "ttyl", "talk to you later", false);
        addLyngo(chat, "ttyl", "type to you later", true);
        TranslationSpan[] spans = input.frontInput.getText().getSpans(0, 9, TranslationSpan.class);
        assertEquals(1, spans.length);
        // One span at 0..4 after both adds means the second meaning joined the existing span, and
        // the reversed selection (4, 0) mapped onto the same range.
        assertEquals(0, input.frontInput.getText().getSpanStart(spans[0]));
        assertEquals(4, input.frontInput.getText().getSpanEnd(spans[0]));

        input.frontInput.getText().getSpans(0, 4, ClickableSpan.class)[0].onClick(input.frontInput);
        AppHost.waitFor(() -> input.getChildFragmentManager().findFragmentById(R.id.aux) instanceof KeyboardFragment, 5000);
        KeyboardFragment keyboard = (KeyboardFragment) input.getChildFragmentManager().findFragmentById(R.id.aux);
        AppHost.waitFor(() -> meanings(keyboard) != null && meanings(keyboard).getListAdapter() != null
                && meanings(keyboard).getListAdapter().getCount() == 2, 5000);
        MeaningFragment page = meanings(keyboard);
        // The list order is not assumed. Column 1 of the cursor at row 0 is read; if it holds
        // "type to you later" that row is tapped, otherwise row 1.
        int pick = "type to you later".equals(((Cursor) page.getListAdapter().getItem(0)).getString(1)) ? 0 : 1;
        page.getListView().performItemClick(null, pick, pick);

        input.sendButton.performClick();
        String frame = awaitFrame("ttyl then");
        // The frame is passed as the failure message, so a miss shows what was sent.
        assertTrue(frame, frame.contains("\"type to you later\""));
    }

    /**
     * Returns the first child fragment, or null while the list is null or empty. waitFor calls it
     * repeatedly before the pages exist, so it must not throw then.
     */
    private static MeaningFragment meanings(KeyboardFragment keyboard) {
        List<Fragment> pages = keyboard.getChildFragmentManager().getFragments();
        return pages == null || pages.isEmpty() ? null : (MeaningFragment) pages.get(0);
    }

    /** Lets the looper's clock run (frames, Picasso's batch, posted delays). */
    private static void settle(long millis) {
        // The main looper is paused; idleFor moves its clock forward by millis and runs every task
        // that becomes due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The newest message row on screen, once the list is laid out. */
    private static View lastRow(ChatActivity chat) {
        // 50 ms of looper time first, so pending layout passes run; the last child is the bottom
        // visible row, or null while the list has none.
        settle(50);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        return list.getChildCount() == 0 ? null : list.getChildAt(list.getChildCount() - 1);
    }

    /** The next frame the peer gets that holds the text, while the app's main looper runs. */
    private String awaitFrame(String text) throws Exception {
        // A one-element array lets the lambda store the match. Each poll removes a frame from the
        // peer's queue, so frames that do not hold the text are dropped and later calls will not
        // see them. Polling stops at the first match; the wait gives up after 10000 ms.
        String[] found = {null};
        AppHost.waitFor(() -> {
            for (String frame; found[0] == null && (frame = bob.frames.poll()) != null; )
                if (frame.contains(text)) found[0] = frame;
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private static ChatMessage card(String from, String to, Card card) {
        ChatMessage message = new ChatMessage();
        message.setFrom(from);
        message.setTo(to);
        message.setPayload(card);
        return message;
    }

    @Test
    public void aTimedCardStartsOnThePeersSideAndIsWipedOnTheServerWhenItRunsOut() throws Exception {
        ChatActivity chat = openChat("bob@example.com");
        bob.send(card("bob@example.com", "ada@example.com", new Card.Builder("chat").setFront("hello").build()));
        AppHost.waitFor(() -> lastRow(chat) != null, 5000);
        bob.send(card("bob@example.com", "ada@example.com", new Card.Builder("chat").setFront("burn after reading").setTimer(true).build()));
        AppHost.waitFor(() -> lastRow(chat) != null && lastRow(chat).findViewById(R.id.start_timer) != null, 5000);

        lastRow(chat).findViewById(R.id.start_timer).performClick();
        AppHost.waitFor(() -> lastRow(chat).findViewById(R.id.start_timer) == null, 5000);
        // The counting row, recycled for the plain message, shows no bar; bound back, it counts on.
        View timed = lastRow(chat);
        AppHost.waitFor(() -> timed.findViewById(R.id.progress).getVisibility() == View.VISIBLE, 5000);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // Binding position 0, the plain message, into the counting row as its convertView must
        // hide the bar; binding position 1 back into it lets the countdown go on.
        list.getAdapter().getView(0, timed, list);
        settle(50);
        assertEquals(View.GONE, timed.findViewById(R.id.progress).getVisibility());
        list.getAdapter().getView(1, timed, list);
        // 5100 ms of looper time lets the countdown's posted steps run before the deleted text is
        // checked.
        settle(5100);
        AppHost.waitFor(() -> lastRow(chat).findViewById(R.id.msg) != null, 5000);
        assertEquals(chat.getString(R.string.timer_deleted), ((TextView) lastRow(chat).findViewById(R.id.msg)).getText().toString());

        // The history fetch is sent again on each try until a reply shows "timer":-1, since the
        // server's update need not have arrived when the local row changed. Each try consumes
        // frames through awaitFrame.
        AppHost.waitFor(() -> {
            bob.send(ChatMessage.fetchHistory(new PageCache("ada@example.com", 1)));
            return awaitFrame("\"messages\"").contains("\"timer\":-1");
        }, 5000);
        // A fresh fetch after the timer mark shows the card's text has gone from the stored
        // history.
        bob.send(ChatMessage.fetchHistory(new PageCache("ada@example.com", 1)));
        assertFalse(awaitFrame("\"messages\"").contains("burn after reading"));
    }

    /** The device's geocoder, answering one street address for any point, in two lines or only its street line. */
    @Implements(Geocoder.class)
    public static final class StreetGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself; a test sets it before
         * each tap to choose the address form.
         */
        static boolean oneLine;
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            if (!oneLine) address.setAddressLine(1, "Springfield");
            address.setLocality("Springfield");
            address.setPostalCode("12345");
            return Collections.singletonList(address);
        }
    }

    /**
     * Null once the picker closes; tests wait for that after attach or cancel.
     */
    private static AttachmentFragment picker(ChatActivity chat) {
        return (AttachmentFragment) chat.getSupportFragmentManager().findFragmentByTag("Attachments");
    }

    private static Fragment tab(ChatActivity chat) {
        // The tag is spelled as the app spells it.
        return picker(chat).getChildFragmentManager().findFragmentByTag("attachement_type");
    }

    /**
     * Settles first, then returns the current tab's "gallery" grid only once it has at least the
     * given number of child views, and null otherwise, so waitFor can poll it.
     */
    private static GridView tabGrid(ChatActivity chat, int children) {
        settle(50);
        Fragment tab = tab(chat);
        GridView grid = tab == null || tab.getView() == null ? null : (GridView) tab.getView().findViewById(R.id.gallery);
        return grid != null && grid.getChildCount() >= children ? grid : null;
    }

    private static void openPicker(ChatActivity chat, View attachButton) throws Exception {
        attachButton.performClick();
        AppHost.waitFor(() -> picker(chat) != null && picker(chat).getView() != null, 5000);
    }

    /**
     * Opens the sticker tab, waits for 6 laid-out children, then clicks each position in the order
     * given. Positions are child indexes, so they must fall within the laid-out children; the
     * tests use 0 to 5.
     */
    private static void pickStickers(ChatActivity chat, int... positions) throws Exception {
        picker(chat).getView().findViewById(R.id.attach_sticker_button).performClick();
        AppHost.waitFor(() -> tab(chat) instanceof StickerGalleryFragment && tabGrid(chat, 6) != null, 5000);
        GridView grid = tabGrid(chat, 6);
        for (int position : positions) grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * x and y are fractions of the map view's size: on a 400-px-wide view, 0.25 gives 100 px. A
     * down and an up at the same point 50 ms apart make a tap.
     */
    private static void tapMap(Fragment map, float x, float y) {
        View view = map.getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * x, view.getHeight() * y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() * x, view.getHeight() * y, 0));
    }

    /** The marker's bubble on the map once it shows the address. */
    private static TextView addressBubble(Fragment map) {
        // Settles, then searches the children of the map view's first child for a TextView whose
        // text contains "Main St". It stays null until the geocoder's answer is shown.
        settle(50);
        ViewGroup host = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
        for (int i = 0; i < host.getChildCount(); i++)
            if (host.getChildAt(i) instanceof TextView && ((TextView) host.getChildAt(i)).getText().toString().contains("Main St"))
                return (TextView) host.getChildAt(i);
        return null;
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void aGalleryImageAStickerAndALocationGoWithTheCardAndAnImageTapZoomsIt() throws Exception {
        AppHost.onePicture();
        ChatActivity chat = openChat("bob@example.com");
        openPicker(chat, chat.chatInputFragment.attachFrontButton);
        AppHost.waitFor(() -> tab(chat) instanceof ImageGalleryFragment && tabGrid(chat, 2) != null, 5000);
        // The gallery grid is awaited with two children, and the check box of child 1 marks the
        // picture.
        tabGrid(chat, 2).getChildAt(1).findViewById(R.id.check_image).performClick();
        // Sticker position p carries the uri "sticker:" + (p + 1), so position 2 is the
        // "sticker:3" the sent frame is matched on.
        pickStickers(chat, 2);

        picker(chat).getView().findViewById(R.id.attach_loc_button).performClick();
        AppHost.waitFor(() -> tab(chat) instanceof LocationFragment && tab(chat).getView() != null, 5000);
        Fragment map = tab(chat);
        StreetGeocoder.oneLine = false;
        tapMap(map, 0.25f, 0.25f);
        AppHost.waitFor(() -> addressBubble(map) != null, 5000);
        assertEquals("1 Main St, Springfield, 12345", addressBubble(map).getText().toString());
        addressBubble(map).performClick();
        // The second tap takes the one-line answer; the bubble text is still the full address.
        StreetGeocoder.oneLine = true;
        tapMap(map, 0.75f, 0.75f);
        AppHost.waitFor(() -> addressBubble(map) != null, 5000);
        assertEquals("1 Main St, Springfield, 12345", addressBubble(map).getText().toString());
        addressBubble(map).performClick();
        assertEquals(chat.getString(R.string.remove_first_location), ShadowToast.getTextOfLatestToast());

        picker(chat).getView().findViewById(R.id.attach_button).performClick();
        // The picker closing with three front attachments (picture, sticker, location) shows the
        // attach button handed them to the chat.
        AppHost.waitFor(() -> picker(chat) == null && chat.selectedFront.size() == 3, 5000);
        boolean[] progressShown = {false};
        // Registered before send so no progress view is missed; false means fragments in child
        // managers are not reported.
        chat.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                progressShown[0] |= f instanceof ProgressFragment;
            }
        }, false);
        chat.chatInputFragment.sendButton.performClick();
        String frame = awaitFrame("sticker:3");
        assertTrue(frame, frame.contains("\"geo:"));
        // The upload URL found in the frame is reused as the attachment the peer sends back.
        Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:8080/files/[0-9a-f-]+").matcher(frame);
        assertTrue(frame, url.find());
        assertTrue(progressShown[0]);

        bob.send(card("bob@example.com", "ada@example.com", new Card.Builder("chat").addAttachments(Card.Side.FRONT, url.group(), "image/png").build()));
        AppHost.waitFor(() -> lastRow(chat) != null && ((ViewGroup) lastRow(chat).findViewById(R.id.front_attach)).getChildCount() == 1, 5000);
        ((ViewGroup) lastRow(chat).findViewById(R.id.front_attach)).getChildAt(0).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(url.group(), zoom.getStringExtra("uri"));
        ZoomImageActivity zoomed = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();
        // Each poll gives 250 ms of looper time so the image load can complete before the drawable
        // is checked.
        AppHost.waitFor(() -> { settle(250); return ((ImageView) zoomed.findViewById(R.id.imageView)).getDrawable() != null; }, 5000);
        assertEquals(1f, zoomed.findViewById(R.id.imageView).getScaleY(), 0.01f);
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void aSixthAttachmentOnASideIsRefusedAndTheSelectionIsKeptInUriOrder() throws Exception {
        ChatActivity chat = openChat("bob@example.com");
        openPicker(chat, chat.chatInputFragment.attachBackButton);
        // Positions 4, 3, 2, 1, 0 add sticker:5 down to sticker:1; position 5, which is sticker:6,
        // is the sixth and is refused. The preview then shows sticker:1 to sticker:5 in order.
        pickStickers(chat, 4, 3, 2, 1, 0, 5);
        assertEquals(chat.getString(R.string.max_attachments_layer, "Back"), ShadowToast.getTextOfLatestToast());
        Gallery preview = (Gallery) picker(chat).getView().findViewById(R.id.preview_gallery);
        assertEquals(5, preview.getAdapter().getCount());
        for (int i = 0; i < 5; i++) assertEquals("sticker:" + (i + 1), ((Card.Attachment) preview.getAdapter().getItem(i)).uri);

        // After sorting, preview item 1 is sticker:2; tapping it removes it, leaving 4, so the
        // sticker:6 picked next fits.
        preview.performItemClick(null, 1, 1);
        assertEquals(4, preview.getAdapter().getCount());
        pickStickers(chat, 5);
        picker(chat).getView().findViewById(R.id.attach_button).performClick();
        AppHost.waitFor(() -> picker(chat) == null, 5000);
        List<String> uris = new ArrayList<>();
        for (Object attachment : chat.selectedBack) uris.add(((Card.Attachment) attachment).uri);
        assertEquals(Arrays.asList("sticker:1", "sticker:3", "sticker:4", "sticker:5", "sticker:6"), uris);
        assertEquals(R.drawable.attachment_btn_5, shadowOf(chat.chatInputFragment.attachBackButton.getDrawable()).getCreatedFromResId());

        // Cancel after the app went to the background and back keeps the side's five.
        openPicker(chat, chat.chatInputFragment.attachBackButton);
        // The picker stays open through pause, stop, restart and resume; cancelling afterwards
        // must leave the five already attached.
        controller.pause().stop();
        controller.restart().resume();
        picker(chat).getView().findViewById(R.id.cancel_button).performClick();
        AppHost.waitFor(() -> picker(chat) == null, 5000);
        assertEquals(5, chat.selectedBack.size());

        // A point refused while the side is full is taken once a place is free.
        openPicker(chat, chat.chatInputFragment.attachBackButton);
        picker(chat).getView().findViewById(R.id.attach_loc_button).performClick();
        AppHost.waitFor(() -> tab(chat) instanceof LocationFragment && tab(chat).getView() != null, 5000);
        Fragment map = tab(chat);
        tapMap(map, 0.25f, 0.25f);
        AppHost.waitFor(() -> addressBubble(map) != null, 5000);
        addressBubble(map).performClick();
        assertEquals(chat.getString(R.string.max_attachments_layer, "Back"), ShadowToast.getTextOfLatestToast());
        Gallery full = (Gallery) picker(chat).getView().findViewById(R.id.preview_gallery);
        // With the location refused, tapping preview item 0 removes sticker:1, so the second
        // bubble tap is taken and the count is back at 5.
        full.performItemClick(null, 0, 0);
        addressBubble(map).performClick();
        assertEquals(5, full.getAdapter().getCount());
        assertEquals("application/x-location", ((Card.Attachment) full.getAdapter().getItem(0)).mimeType);  // "geo:" sorts first

        // Rebuilt while the zoom screen is on top, the chat takes its result before it resumes.
        full.performItemClick(null, 0, 0);
        picker(chat).getView().findViewById(R.id.attach_photo_button).performClick();
        AppHost.waitFor(() -> tab(chat) instanceof ImageGalleryFragment, 5000);
        Bundle state = new Bundle();
        // The state is saved, the activity destroyed and rebuilt with the same intent, through
        // postCreate but not resume. The result is therefore delivered before the new chat
        // resumes.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).create(state).start()
                .restoreInstanceState(state).postCreate(state);
        ChatActivity again = controller.get();
        String path = AppHost.onePicture().getPath();
        // The extras carry the picture's path, its mime type and a selected flag; the picker in
        // the rebuilt chat must then list the path first.
        again.onActivityResult(10000, Activity.RESULT_OK, new Intent().putExtra("path", path)
                .putExtra("mimetype", "image/png").putExtra("selected", true));
        controller.resume();
        Gallery shown = (Gallery) picker(again).getView().findViewById(R.id.preview_gallery);
        assertEquals(path, ((Card.Attachment) shown.getAdapter().getItem(0)).uri);  // a path sorts before "sticker:"
    }
}
