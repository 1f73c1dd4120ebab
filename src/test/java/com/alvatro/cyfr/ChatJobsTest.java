/*
 * Robolectric tests of the conversation list and chat screens against a local stub chat server,
 * with peers that register accounts, send cards and wait for frames holding given text. Unlike
 * setup that signs in at once, each test calls signIn itself, so data a peer puts on the server
 * beforehand arrives as existing history. Helpers build card messages, open a chat for a uid and
 * type, and bind list rows freshly to read them. The tests cover list sync and archiving, message
 * order, group delivery, the offline queue, uploads, typing notices and read marks, paging, and
 * leaving or adding group members.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.core.AppHost;
import app.core.Card;
import app.core.ChatImageUploader;
import app.core.ChatInputFragment;
import app.core.ChatInputView;
import app.core.ChatMessage;
import app.core.ChatService;
import app.core.ContactListAdapter;
import app.core.ConversationListPayload;
import app.core.ConversationStore;
import app.core.GroupChatEvent;
import app.core.HistoryRequest;
import app.core.LeaveGroupDialog;
import app.core.MainApplication;
import app.core.Peer;
import app.core.ReadTimestamp;
import chatstub.ChatStubServer;
import com.alvatro.cyfr.models.Conversation;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * The other two accounts are registered only in the tests that use them.
     */
    private static final String ADA = "ada@example.com", BOB = "bob@example.com", CAROL = "carol@example.com";
    private ChatStubServer server;
    private ChatService service;
    private Peer bob;

    /**
     * Sign-in is left to each test so messages sent first are already stored when the app
     * connects.
     */
    @Before
    public void start() throws Exception {
        server = ChatStubServer.start();
        service = AppHost.startChatService();
        bob = Peer.register(BOB, "secret1", "Bob", "Byte");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.stop();
        AppHost.endProcess();
    }

    private void signIn() throws Exception {
        AppHost.signIn(service, ADA, "secret1", "Ada", "Lovelace");
    }

    /**
     * front and back may be null; the typing notice uses both null.
     */
    private static ChatMessage card(String from, String to, String type, String front, String back) {
        ChatMessage m = new ChatMessage();
        m.setFrom(from);
        m.setTo(to);
        m.setPayload(new Card.Builder(type).setFront(front).setBack(back).build());
        return m;
    }

    /**
     * The display name is the uid itself; setup() runs the chat from create through resume.
     */
    private static ActivityController<ChatActivity> chat(String uid, String type) {
        Intent intent = new Intent().putExtra("uid", uid).putExtra("type", type).putExtra("display_name", uid);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static ListView messages(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.messages).findViewById(android.R.id.list);
    }

    /** The bound row at a position of the chat's message list. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a new row each call, so any
        // position can be read whether or not it is laid out, and the list is left unchanged.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    private static void type(ChatActivity chat, String front) {
        chat.chatInputFragment.frontInput.setText(front);
    }

    /** A group made on the server by bob, with ada and carol; returns its uuid. */
    private String makeGroup() throws Exception {
        // A "set" request carrying a GroupChatEvent with a null first argument, the name and the
        // two other members. The reply frame holding "uuid" is parsed with Jackson, and
        // payload.uuid is read; asText gives an empty string if that path is absent.
        HistoryRequest create = new HistoryRequest();
        create.setFrom(BOB);
        create.setType("set");
        create.setPayload(new GroupChatEvent(null, "Team", new String[]{ADA, CAROL}));
        bob.send(create);
        return new ObjectMapper().readTree(bob.await("uuid")).path("payload").path("uuid").asText();
    }

    /** The conversation-list requests the app posts on its bus (ChatService sends each to the server). */
    public static final class RefreshLog {
        /**
         * Counts only requests whose payload is a ConversationListPayload, so other history
         * requests on the bus are ignored.
         */
        int posted;
        @Subscribe public void request(HistoryRequest request) { if (request.getPayload() instanceof ConversationListPayload) posted++; }
    }

    @Test
    public void theConversationListComesFromTheServerAndATapOpensTheChat() throws Exception {
        bob.send(card(BOB, ADA, "chat", "hi Ada", null));
        bob.send(Conversation.refreshList());
        // Waiting for the peer's list reply means the message is stored before the app signs in.
        bob.await("conversations");
        signIn();

        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class).setup();
        ConversationActivity convos = controller.get();
        ListView list = (ListView) convos.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getCount() == 1, 5000);
        assertEquals("hi Ada", text(row(list, 0), R.id.msg));

        // Paused under a dialog and resumed, the list still asks the server again on a new sign-in.
        RefreshLog log = new RefreshLog();
        MainApplication.eventBus.register(log);
        controller.pause().resume();
        // Posted on the bus as a connection change; the log must count one list request in answer,
        // neither none after the pause nor two.
        MainApplication.eventBus.post(new ChatService.ConnectionState(true, true));
        assertEquals(1, log.posted);
        list.performItemClick(row(list, 0), 0, 0);
        Intent chat = shadowOf(convos).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(BOB, chat.getStringExtra("uid"));
    }

    @Test
    public void archiveRemovesTheRowOlderMessagesKeepItAwayANewOneBringsItToTheTop() throws Exception {
        Peer carol = Peer.register(CAROL, "secret1", "Carol", "Cole");
        signIn();
        ConversationActivity convos = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        ListView list = (ListView) convos.findViewById(android.R.id.list);
        bob.send(card(BOB, ADA, "chat", "from Bob", null));
        AppHost.waitFor(() -> list.getCount() == 1, 5000);
        carol.send(card(CAROL, ADA, "chat", "from Carol", null));
        AppHost.waitFor(() -> list.getCount() == 2 && "from Carol".equals(text(row(list, 0), R.id.msg)), 5000);

        View bobsRow = row(list, 1);
        ((ConversationStore) convos.getSupportFragmentManager().findFragmentById(R.id.conversation_list))
                .onContextItemSelected(new RoboMenuItem(R.id.archive) {
                    @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return new AdapterView.AdapterContextMenuInfo(bobsRow, 1, 1);
                    }
                });
        AppHost.waitFor(() -> list.getCount() == 1, 5000);
        MainApplication.eventBus.post(Conversation.refreshList());  // the server still lists Bob's older message
        // 300 ms of real time lets the refresh reply come in before the next message is sent.
        Thread.sleep(300);
        carol.send(card(CAROL, ADA, "chat", "again", null));
        AppHost.waitFor(() -> "again".equals(text(row(list, 0), R.id.msg)), 5000);
        assertEquals(1, list.getCount());

        bob.send(card(BOB, ADA, "chat", "newer", null));
        AppHost.waitFor(() -> list.getCount() == 2, 5000);
        assertEquals("newer", text(row(list, 0), R.id.msg));
        carol.close();
    }

    @Test
    public void aTextReachesThePeerAndBothShowInOrder() throws Exception {
        signIn();
        ChatActivity chat = chat(BOB, "chat").get();
        type(chat, "hello Bob");
        chat.chatInputFragment.sendButton.performClick();
        assertTrue(bob.await("hello Bob").contains("\"from\":\"" + ADA + "\""));
        bob.send(card(BOB, ADA, "chat", "hello Ada", null));

        ListView list = messages(chat);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        assertEquals("hello Bob", text(row(list, 0), R.id.text));
        assertEquals("hello Ada", text(row(list, 1), R.id.text));
        assertEquals("", chat.chatInputFragment.frontInput.getText().toString());
    }

    @Test
    public void aGroupCardReachesEveryMemberButTheSender() throws Exception {
        Peer carol = Peer.register(CAROL, "secret1", "Carol", "Cole");
        signIn();
        String group = makeGroup();
        ChatActivity chat = chat(group, "groupchat").get();
        type(chat, "hello team");
        chat.chatInputFragment.sendButton.performClick();
        assertTrue(bob.await("hello team").contains("\"to\":\"" + group + "\""));
        carol.await("hello team");
        ListView list = messages(chat);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        carol.close();
    }

    @Test
    public void sentOfflineItWaitsWithItsOfflineStatusAndGoesOnceConnected() throws Exception {
        signIn();
        ChatActivity chat = chat(BOB, "chat").get();
        bob.close();
        server.stop();
        // The banner follows the service's event on the main thread.
        AppHost.waitFor(() -> !service.lastConnectionEvent().connected
                && chat.findViewById(R.id.connectivity).getVisibility() == View.VISIBLE, 5000);

        type(chat, "while away");
        chat.chatInputFragment.sendButton.performClick();
        // The "a.png" path is what tells the upload row apart from the text row in the stored
        // payloads.
        Card.Attachment picture = new Card.Attachment("/nowhere/a.png", "image/png");
        picture.needsUploaded = true;
        chat.sendMessage(BOB, new Card.Builder("chat").setAttachments(Card.Side.FRONT, new java.util.ArrayList<>(java.util.List.of(picture))));
        ListView list = messages(chat);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        Cursor rows = ((android.support.v4.widget.CursorAdapter) list.getAdapter()).getCursor();
        // The two rows' order is not assumed; the loop records which index holds the text.
        int text = -1;
        for (int i = 0; i < 2; i++) {
            rows.moveToPosition(i);
            boolean upload = rows.getString(rows.getColumnIndex("payload")).contains("a.png");
            assertEquals(upload ? -2 : -1, rows.getInt(rows.getColumnIndex("status")));  // MessageStatus: 1 -> -2, 0 -> -1
            if (!upload) text = i;
        }
        assertEquals(chat.getString(R.string.send_error), text(row(list, text), R.id.time));

        server = ChatStubServer.start();
        // Both accounts are registered again on the restarted server before the service
        // reconnects.
        Peer.register(ADA, "secret1", "Ada", "Lovelace").close();
        bob = Peer.register(BOB, "secret1", "Bob", "Byte");
        AppHost.waitFor(() -> service.lastConnectionEvent().authenticated, 15000);
        bob.await("while away");
        // Polls the stored row whose payload contains "while away" until its status column reads
        // 0; moveToFirst expects that row to exist.
        AppHost.waitFor(() -> {
            Cursor c = chat.getContentResolver().query(ChatMessage.CONTENT_URI, new String[]{"status"}, "payload LIKE ?", new String[]{"%while away%"}, null);
            c.moveToFirst();
            int status = c.getInt(0);
            c.close();
            return status == 0;
        }, 5000);
    }

    @Test
    public void unmarkedPicturesOnBothSidesAreUploadedTogetherAndCountedAsTwo() throws Exception {
        signIn();
        ChatActivity chat = chat(BOB, "chat").get();
        String local = AppHost.onePicture().getPath();
        List<Integer> totals = new ArrayList<>();  // the "of N" the upload label shows
        MainApplication.eventBus.register(new Object() {
            @Subscribe
            public void progress(ChatImageUploader.UploadProgress progress) {
                if (progress != ChatImageUploader.UploadProgress.EMPTY) totals.add(progress.total);
            }
        });
        // attachments not marked for upload: the service marks both sides before the card goes
        chat.sendMessage(BOB, new Card.Builder("chat").setFront("two pictures")
                .addAttachments(Card.Side.FRONT, local, "image/png").addAttachments(Card.Side.BACK, local, "image/png"));
        // The first wait only reads the peer's queue through toString, without polling frames from
        // it.
        AppHost.waitFor(() -> bob.frames.toString().contains("two pictures"), 10000);
        assertFalse(bob.await("two pictures").contains(local));
        assertFalse(totals.isEmpty());
        for (int total : totals) assertEquals(totals.toString(), 2, total);
    }

    @Test
    public void aQueuedMessageThatCannotBeSentStaysQueuedAndTheServiceGoesOn() throws Exception {
        signIn();
        ChatMessage unsendable = new ChatMessage();
        unsendable.setFrom(ADA);
        unsendable.setTo(BOB);
        // a card that refers to itself: the mapper cannot write it
        unsendable.setPayload(new Card() { public Card getItself() { return this; } });
        service.enqueue(unsendable);
        service.flushPending();
        assertEquals(1, service.pendingMessages.size());
    }

    @Test
    public void theHiddenBackGoesWithTheCardAndShowsBehindTheFrontOnThePeersSide() throws Exception {
        signIn();
        ChatActivity chat = chat(BOB, "chat").get();
        ChatInputFragment input = chat.chatInputFragment;
        long t = SystemClock.uptimeMillis();
        input.inputView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        input.inputView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 12, 0));
        input.inputView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 12, 0));
        assertTrue(input.backInput.isShown());
        input.backInput.setText("the secret");
        type(chat, "the cover");
        input.sendButton.performClick();
        assertTrue(bob.await("the cover").contains("the secret"));

        bob.send(card(BOB, ADA, "chat", "front side", "back side"));
        ListView list = messages(chat);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        View back = row(list, 1);
        assertEquals("back side", text(back, R.id.text_back));
        ChatInputView layers = (ChatInputView) back;
        assertEquals(View.VISIBLE, layers.getContentView().getVisibility());
        assertEquals(View.INVISIBLE, layers.getActionView().getVisibility());
    }

    /** The read-receipt icon of ada's first message. */
    private static int checks(ListView list) {
        // Index 2 of getCompoundDrawables is the right-hand drawable; its resource id says which
        // receipt icon row 0 shows.
        return shadowOf(((TextView) row(list, 0).findViewById(R.id.time)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** The live threads of java.util.Timer (named "Timer-N"). */
    private static Set<Thread> timerThreads() {
        // A snapshot of all live threads whose names start with "Timer-"; comparing snapshots
        // taken before and after opening the chat isolates the timer it started.
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-")) threads.add(thread);
        return threads;
    }

    @Test
    public void typingNoticesAndReadMarks() throws Exception {
        signIn();
        Set<Thread> before = timerThreads();
        ActivityController<ChatActivity> controller = chat(BOB, "chat");
        Set<Thread> idleTimer = timerThreads();
        idleTimer.removeAll(before);
        ChatActivity chat = controller.get();
        type(chat, "h");
        assertTrue(bob.await("\"active\":true").contains("\"to\":\"" + BOB + "\""));
        ChatMessage typing = card(BOB, ADA, "chat", null, null);
        typing.getPayload().setActive(true);
        bob.send(typing);
        View notice = chat.findViewById(R.id.typing);
        AppHost.waitFor(() -> notice.getVisibility() == View.VISIBLE, 5000);

        chat.chatInputFragment.sendButton.performClick();
        bob.await("\"msg\":\"h\"");
        ListView list = messages(chat);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        assertEquals(R.drawable.readreceipt_received_1check, checks(list));
        // 5 ms of real time so the peer's read mark is later than the message's time.
        Thread.sleep(5);
        HistoryRequest read = ReadTimestamp.setFor(ADA);
        read.setFrom(BOB);
        bob.send(read);
        bob.await("\"with\":\"" + ADA + "\"");
        // Pause and resume make the chat show the read mark; the pause is also what sends the
        // signed-in user's own mark.
        controller.pause().resume();
        AppHost.waitFor(() -> checks(list) == R.drawable.readreceipt_sent_2check, 5000);

        HistoryRequest query = ReadTimestamp.query(ADA);
        query.setFrom(BOB);
        bob.send(query);  // ada's pause above sent her mark for bob
        assertFalse(bob.await("\"with\":\"" + ADA + "\"").contains("1970"));

        // The input's idle-notice timer ends with the chat.
        assertEquals(1, idleTimer.size());
        controller.pause().stop().destroy();
        AppHost.waitFor(() -> !idleTimer.iterator().next().isAlive(), 5000);
    }

    @Test
    public void scrollingBackLoadsOlderPages() throws Exception {
        // Thirty messages are sent 2 ms apart so each has its own time. The first page holds the
        // newest 25, m6 to m30, so row 0 is m6. Scrolling to the top and idling 100 ms loads the
        // older 5, making 30 with m1 first.
        for (int i = 1; i <= 30; i++) {
            bob.send(card(BOB, ADA, "chat", "m" + i, null));
            Thread.sleep(2);  // one message per millisecond
        }
        bob.send(Conversation.refreshList());
        bob.await("conversations");
        signIn();
        ChatActivity chat = chat(BOB, "chat").get();
        ListView list = messages(chat);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25, 5000);
        assertEquals("m6", text(row(list, 0), R.id.text));
        list.setSelection(0);  // scrolled back to the top
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        AppHost.waitFor(() -> list.getAdapter().getCount() == 30, 5000);
        assertEquals("m1", text(row(list, 0), R.id.text));
    }

    /**
     * Clicks the leave item, waits for the LeaveGroupDialog under the "dialog" tag and confirms
     * it.
     */
    private static void leave(ChatActivity chat) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.leave);
        AppHost.waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LeaveGroupDialog, 5000);
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void leavingAGroupClosesTheChatARefusedLeaveShowsItsToast() throws Exception {
        // The account exists on the server for the group's member list, but holds no open
        // connection.
        Peer.register(CAROL, "secret1", "Carol", "Cole").close();
        signIn();
        ChatActivity chat = chat(makeGroup(), "groupchat").get();
        leave(chat);
        AppHost.waitFor(chat::isFinishing, 5000);

        ChatActivity notAGroup = chat("no-such-group", "groupchat").get();
        leave(notAGroup);
        AppHost.waitFor(() -> chat.getString(R.string.failed_leave).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(notAGroup.isFinishing());
    }

    @Test
    public void addPeopleToAChat() throws Exception {
        Peer carol = Peer.register(CAROL, "secret1", "Carol", "Cole");
        Peer.register("dan@example.com", "secret1", "Dan", "Dix").close();
        signIn();
        String group = makeGroup();
        ChatActivity chat = chat(group, "groupchat").get();
        shadowOf(chat).clickMenuItem(R.id.add_user);
        Intent add = shadowOf(chat).getNextStartedActivity();
        assertEquals(group, add.getStringExtra("from"));
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, add).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        AppHost.waitFor(() -> list.getAdapter() != null, 5000);
        ((ContactListAdapter) list.getAdapter()).selectedUids.add("dan@example.com");
        shadowOf(contacts).clickMenuItem(R.id.start_chat);
        assertTrue(contacts.isFinishing());

        Peer dan = new Peer();
        dan.send(com.alvatro.cyfr.models.User.login("dan@example.com", "secret1"));
        dan.await("\"result\"");
        // 300 ms of real time so the signed-in user's add request reaches the server before the
        // group card.
        Thread.sleep(300);  // ada's request reaches the server first
        bob.send(card(BOB, group, "groupchat", "welcome Dan", null));
        dan.await("welcome Dan");
        dan.close();
        carol.close();
    }
}
