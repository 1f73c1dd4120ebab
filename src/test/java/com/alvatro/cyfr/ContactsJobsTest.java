/*
 * Robolectric tests that drive the contacts sync adapter, the contacts list and the profile
 * screens against an in-memory contacts provider and a stub chat server. Each test starts with a
 * fresh provider and server on which Bob, Carol and Dan are registered users. Most tests then put
 * three device contacts in the address book, sign Ada in and run the sync through the adapter's
 * binder interface, which writes the app's raw contacts that the list and ContactResolver read.
 * Helpers render list rows as text, tap rows by name, read the search field's tokens and drive the
 * group-title dialog. start and stop bracket every test, so server and contact state do not carry
 * over.
 */
package com.alvatro.cyfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatro.cyfr.contacts.ContactsSyncAdapterService;
import com.alvatro.cyfr.models.Conversation;
import com.alvatro.cyfr.models.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import app.core.AppHost;
import app.core.Card;
import app.core.ChatMessage;
import app.core.ChatService;
import app.core.Contact;
import app.core.ContactListAdapter;
import app.core.ContactResolver;
import app.core.MultiContactDialog;
import app.core.Peer;
import app.core.ProfileEditorActivity;
import app.core.UserProfileActivity;

import chatstub.ChatStubServer;

/**
 * Each test builds its activities and services through Robolectric, and most poll for asynchronous
 * results with AppHost.waitFor.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Ada is the signed-in user; Bob and Carol are also in her address book, while Dan exists only
     * on the server and can only be found by search.
     */
    private static final String ADA = "ada@example.com", BOB = "bob@example.com", CAROL = "carol@example.com",
            DAN = "dan@example.com";
    /**
     * Created in start and stopped in stop; one tests reads its private group map by reflection.
     */
    private ChatStubServer server;
    private ChatService service;

    @Before
    public void start() throws Exception {
        // AppHost.forgetContacts runs here and again in stop, so a test both begins and ends with
        // it.
        AppHost.forgetContacts();
        // Every ContactsContract URI the app and the sync adapter use resolves to AddressBook
        // under this authority.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        server = ChatStubServer.start();
        service = AppHost.startChatService();
        // Each registration's Peer connection is closed at once; the same password is used later
        // by signIn and by bobWrites.
        Peer.register(BOB, "secret1", "Bob", "Byte").close();
        Peer.register(CAROL, "secret1", "Carol", "Cole").close();
        Peer.register(DAN, "secret1", "Dan", "Dix").close();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        AppHost.endProcess();
        AppHost.forgetContacts();
    }

    /**
     * The device's contacts provider, as the host has it: raw contacts, their data rows, and the
     * contacts they join into (raw contacts sharing an e-mail address join one contact).
     */
    public static class AddressBook extends ContentProvider {
        /**
         * An in-memory database owned by this provider instance, so each test's provider starts
         * empty.
         */
        private SQLiteDatabase db;
        /**
         * The data-row columns shared by both views, so a data row reads the same whether it comes
         * through raw_contact_entities or data_view.
         */
        private static final String ROW = "d._id AS data_id, d.mimetype, d.data1, d.data2, d.data3, d.data4, d.data5, d.data6, d.data_sync1";

        /**
         * Builds the schema: two base tables plus views that play the platform's joined tables.
         */
        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT,"
                    + " account_name TEXT, sync1 TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data_sync1 TEXT)");
            db.execSQL("CREATE TABLE groups(_id INTEGER PRIMARY KEY, group_visible INTEGER)");
            // An inner join, so a raw contact with no data rows does not appear among the
            // entities.
            db.execSQL("CREATE VIEW raw_contact_entities AS SELECT r._id, r.contact_id, r.account_type, r.account_name,"
                    + " r.sync1, r.deleted, " + ROW + " FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id");
            // Adds each row's contact_id to the data table, so queries on the Data URI can filter
            // or join by contact.
            db.execSQL("CREATE VIEW data_view AS SELECT d._id, d.raw_contact_id, r.contact_id, " + ROW
                    + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
            // One row per contact_id among raw contacts not marked deleted; starred is set if any
            // member is starred, and the name comes from the first StructuredName row, using data1
            // or else data2 and data3 joined, so data1 null, data2 "Bob", data3 "Byte" gives "Bob
            // Byte".
            db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, MAX(r.starred) AS starred, 1 AS in_visible_group,"
                    + " (SELECT COALESCE(n.data1, TRIM(n.data2 || ' ' || n.data3)) FROM data_view n WHERE n.contact_id = r.contact_id"
                    + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1) AS display_name"
                    + " FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id");
            return true;
        }

        /**
         * The first path segment names the table; reads of "data" go to data_view so contact_id is
         * available, while writes go to the base table. For example Data.CONTENT_URI reads from
         * data_view but inserts into data, and Contacts.CONTENT_URI reads the contacts view.
         */
        private static String table(Uri uri, boolean write) {
            String t = uri.getPathSegments().get(0);
            return write || !t.equals("data") ? t : "data_view";
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String t = table(uri, false);
            // Without a caller order, entity rows come sorted by contact_id and then data_id, so
            // each contact's rows sit together and in insert order.
            Cursor c = db.query(t, projection, selection, args, null, null,
                    order != null ? order : t.equals("raw_contact_entities") ? "contact_id, data_id" : null);
            // Contacts.CONTENT_URI lies under the authority URI, so each notification from
            // changed() reaches the cursors returned here.
            c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            String t = table(uri, true);
            // The null-column hack lets an empty ContentValues, as deviceContact passes for a raw
            // contact, still insert a row.
            long id = db.insert(t, "_id", values);
            if (t.equals("raw_contacts")) {
                // A new raw contact's contact_id equals its own _id until an e-mail row joins it
                // elsewhere.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
            } else if (t.equals("data") && Email.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                // the aggregator: a raw contact sharing an e-mail address joins that contact
                db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT MIN(contact_id) FROM data_view WHERE mimetype = ?"
                        + " AND data1 = ?) WHERE _id = ?", new Object[]{Email.CONTENT_ITEM_TYPE, values.getAsString(Email.ADDRESS),
                        values.getAsLong(Data.RAW_CONTACT_ID)});
            }
            // Insert and delete both notify; update does not.
            changed();
            // deviceContact reads the new raw contact's id from the last segment of this URI.
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        /**
         * Deleting raw contacts first removes their data rows, with the same selection inside a
         * subquery, so that selection must name raw_contacts columns.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            String t = table(uri, true);
            // This must precede the raw_contacts delete below, or the subquery would find no rows
            // and leave their data rows behind.
            if (t.equals("raw_contacts")) {
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                        + (selection == null ? "" : " WHERE " + selection) + ")", args == null ? new Object[0] : args);
            }
            // A null args is passed on as is here, while the data delete above gets an empty array
            // instead.
            int n = db.delete(t, selection, args);
            changed();
            return n;
        }

        /**
         * Sent after every insert and delete, which is how an open contacts list or cursor learns
         * of the sync's writes.
         */
        private void changed() {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }

        /**
         * The inherited applyBatch runs each operation through insert, delete or update; the
         * transaction makes the batch all or nothing.
         */
        @Override public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
                throws OperationApplicationException {
            db.beginTransaction();
            try {
                // If any operation throws, setTransactionSuccessful is skipped and endTransaction
                // rolls the whole batch back.
                ContentProviderResult[] results = super.applyBatch(ops);
                db.setTransactionSuccessful();
                return results;
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Updates change no rows and report 0; getType reports no MIME type.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** A contact in the device's own address book (no app account). */
    private static void deviceContact(String name, String email, String phone) {
        // The raw contact gets no account type or name, so it counts as a device contact rather
        // than one written for the app account.
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The raw contact is inserted first because every data row needs its id.
        long raw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        // Each row fills only data1, which is the display name, e-mail address and phone number
        // for these three kinds; the e-mail row triggers the provider's joining by address.
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Email.CONTENT_ITEM_TYPE, email}, {Phone.CONTENT_ITEM_TYPE, phone}};
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, raw);
            v.put(Data.MIMETYPE, row[0]);
            v.put(Data.DATA1, row[1]);
            cr.insert(Data.CONTENT_URI, v);
        }
    }

    /** Ada signs in with Bob, Carol (users) and Zed (not) in her address book; the host runs the contacts sync. */
    private void signInAndSync() throws Exception {
        // Zed's address belongs to no registered user, so the sync should leave him a device
        // contact to invite.
        deviceContact("Bob B.", BOB, "5550101");
        deviceContact("Carol C.", CAROL, "5550102");
        deviceContact("Zed Zero", "zed@example.com", "5550109");
        AppHost.signIn(service, ADA, "secret1", "Ada", "Lovelace");
        // The share tutorial is turned off before any contacts screen opens.
        User.setNeedsTutorial(User.TUTORIAL_SHARE, false);
        sync();
        // The sync ends before the resolver has both users, so this waits until Bob and Carol can
        // be looked up.
        AppHost.waitFor(() -> ContactResolver.hasContact(BOB) && ContactResolver.hasContact(CAROL), 5000);
    }

    /** The host runs the contacts sync and waits for it to finish. */
    private static void sync() throws Exception {
        // The service is created through its Robolectric lifecycle before it is bound.
        ContactsSyncAdapterService sync = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        // A one-element array, so the anonymous sync context can set the flag that the wait below
        // reads.
        boolean[] done = new boolean[1];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);  // the sync manager calls
        // Binds with the sync-adapter action and starts a sync of the contacts authority for the
        // signed-in account; onFinished sets the flag.
        ISyncAdapter.Stub.asInterface(sync.onBind(new Intent("android.content.SyncAdapter"))).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            @Override public void onFinished(SyncResult result) { done[0] = true; }
        }, ContactsContract.AUTHORITY, User.getAccount(), new Bundle());
        AppHost.waitFor(() -> done[0], 5000);
    }

    /** The rows of the contacts list as "name" lines, with sections as "# TITLE". */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            out.add(title != null ? "# " + title.getText() : ((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return out;
    }

    private static ContactActivity contacts(Intent intent) throws Exception {
        // setup runs create, start and resume, and the first contacts load starts on resume.
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        // The load finishes asynchronously, so the list has no adapter until it does.
        AppHost.waitFor(() -> list.getAdapter() != null, 5000);
        return contacts;
    }

    /** Taps the row showing this name. */
    private static void tap(ContactActivity contacts, String name) {
        // The name must match a row's text exactly and the first match is taken; an absent name
        // gives -1, which getView cannot use.
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        int i = rows(list).indexOf(name);
        // A freshly built row view is clicked, with its position passed as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static List<String> tokens(ContactActivity contacts) {
        // The names of the contacts now held as tokens in the search field, in field order.
        List<String> names = new ArrayList<>();
        for (Object o : contacts.searchView.getObjects()) names.add(((Contact) o).getDisplayName());
        return names;
    }

    @Test
    public void theSyncSendsTheAddressBookAndWritesTheUsersAmongItAsAppContacts() throws Exception {
        // Sign-in and sync together give the state every assertion below reads.
        signInAndSync();
        // Only raw contacts written for Ada's account are read, sorted by sync1, which holds each
        // app contact's address.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.SYNC1}, RawContacts.ACCOUNT_NAME + " = ?", new String[]{ADA}, "sync1");
        List<String> written = new ArrayList<>();
        while (c.moveToNext()) written.add(c.getString(0));
        c.close();
        // Zed is absent because the server does not know his address.
        assertEquals(List.of(BOB, CAROL), written);
        // The resolver shows the server's name, "Bob Byte", not the address book's "Bob B.".
        assertEquals("Bob Byte", ContactResolver.getContact(BOB).getDisplayName());
        List<String> rows = rows((ListView) contacts(new Intent()).findViewById(R.id.contacts));
        // app contacts come in the cache's order
        assertEquals(Set.of("Bob Byte", "Carol Cole"), Set.copyOf(rows.subList(1, 3)));
        // Position 0 is the contacts header, 1 and 2 the users, 3 the invite header and 4 Zed.
        assertEquals(List.of("# CONTACTS", "# INVITE FROM YOUR ADDRESS BOOK", "Zed Zero"), List.of(rows.get(0), rows.get(3), rows.get(4)));
    }

    @Test
    public void typedTextFindsUsersOnTheServerAndCheckingARowAddsAToken() throws Exception {
        // Dan is not in the address book, so he can only come from the server search.
        signInAndSync();
        ContactActivity contacts = contacts(new Intent());
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        // Typing "di" replaces the sections with a search section holding Dan Dix.
        contacts.searchView.setText("di");
        AppHost.waitFor(() -> rows(list).equals(List.of("# SEARCH RESULTS", "Dan Dix")), 5000);
        // The first tap adds Dan as a token and the second removes him again.
        tap(contacts, "Dan Dix");
        AppHost.waitFor(() -> tokens(contacts).equals(List.of("Dan Dix")), 5000);
        tap(contacts, "Dan Dix");
        AppHost.waitFor(() -> tokens(contacts).isEmpty(), 5000);
    }

    @Test
    public void oneCheckedUserStartsAOneToOneChat() throws Exception {
        // A single checked user leads to a one-to-one chat, not the group dialog.
        signInAndSync();
        ContactActivity contacts = contacts(new Intent());
        tap(contacts, "Bob Byte");
        shadowOf(contacts).clickMenuItem(R.id.start_chat);
        // The started chat carries Bob's address, his server name and type "chat", and the
        // contacts screen finishes.
        Intent chat = AppHost.started(contacts, ChatActivity.class);
        assertEquals(List.of(BOB, "Bob Byte", "chat"),
                List.of(chat.getStringExtra("uid"), chat.getStringExtra("display_name"), chat.getStringExtra("type")));
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void withNoContactsStartChatBeforeTheFirstLoadDoesNothingAndTheEmptyListReadsAsEmpty() throws Exception {
        // No sync and no device contacts here, so there are no contacts anywhere.
        AppHost.signIn(service, ADA, "secret1", "Ada", "Lovelace");
        User.setNeedsTutorial(User.TUTORIAL_SHARE, false);
        // the first contacts load starts on resume, so there is no list yet to read a selection from
        ActivityController<ContactActivity> step = Robolectric.buildActivity(ContactActivity.class).create().start();
        // start_chat with no loaded list neither starts a chat nor finishes the screen.
        shadowOf(step.get()).clickMenuItem(R.id.start_chat);
        assertFalse(step.get().isFinishing());

        // Resuming starts the first load.
        step.resume();
        ListView list = (ListView) step.get().findViewById(R.id.contacts);
        AppHost.waitFor(() -> list.getAdapter() != null, 5000);
        // no contacts anywhere: the list's cursor holds no section
        Cursor none = ((ContactListAdapter) list.getAdapter()).getCursor();
        // moveToFirst fails on the list's cursor and it sits past the end, so it holds no section
        // rows at all.
        assertFalse(none.moveToFirst());
        assertTrue(none.isAfterLast());
    }

    @Test
    public void aNameChangedOnTheServerReachesTheOpenConversationListWithTheNextSync() throws Exception {
        signInAndSync();
        // Kept to compare by identity, so the wait below sees when the cache entry is replaced.
        Contact synced = ContactResolver.getContact(BOB);
        // Bob's message opens a chat in Ada's conversation list.
        Peer bob = bobWrites(ADA, "chat", "hello");
        ConversationActivity convos = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        ListView list = (ListView) convos.findViewById(android.R.id.list);
        // the new chat's own profile fetch has come back before the rename
        AppHost.waitFor(() -> ContactResolver.getContact(BOB) != synced && list.getChildCount() == 1
                && "Bob Byte".equals(text(list.getChildAt(0), R.id.name)), 5000);

        // Bob renames himself through his own connection; awaiting "Robert" makes sure the server
        // has taken the change before Ada syncs.
        bob.send(User.update(new Contact.UserBuilder().first("Robert").last("Byte").build()));
        bob.await("Robert");
        // The new name reaches the open list only after this sync.
        sync();
        AppHost.waitFor(() -> "Robert Byte".equals(text(list.getChildAt(0), R.id.name)), 5000);
        bob.close();
    }

    /**
     * Reads the text of one view inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Bob signs in on another device and writes to the chat; returns his device. */
    private static Peer bobWrites(String to, String type, String text) throws Exception {
        // Bob logs in on his own connection and waits for a reply containing "result" before
        // writing.
        Peer bob = new Peer();
        bob.send(User.login(BOB, "secret1"));
        bob.await("\"result\"");
        ChatMessage hello = new ChatMessage();
        hello.setFrom(BOB);
        hello.setTo(to);
        // The card's type matches the conversation: "chat" for a one-to-one chat, "groupchat" for
        // a group.
        hello.setPayload(new Card.Builder(type).setFront(text).build());
        bob.send(hello);
        return bob;
    }

    /** Start chat with the checked users, give the group a title in the dialog; returns the group chat's intent. */
    private static Intent createGroup(ContactActivity contacts, String title) throws Exception {
        // With more than one user checked, start_chat opens a MultiContactDialog tagged "dialog"
        // rather than a chat.
        shadowOf(contacts).clickMenuItem(R.id.start_chat);
        AppHost.waitFor(() -> contacts.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MultiContactDialog, 5000);
        AlertDialog dialog = (AlertDialog) ((MultiContactDialog) contacts.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(title);
        // Confirming the dialog with the typed title starts the group chat and finishes the
        // contacts screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(contacts::isFinishing, 5000);
        Intent chat = AppHost.started(contacts, ChatActivity.class);
        // The group chat's intent carries type "groupchat" and the title as its display name.
        assertEquals("groupchat", chat.getStringExtra("type"));
        assertEquals(title, chat.getStringExtra("display_name"));
        return chat;
    }

    @Test
    public void severalCheckedUsersStartAGroupWhoseTitleAndMembersShowAfterTheInfoReply() throws Exception {
        signInAndSync();
        ContactActivity contacts = contacts(new Intent());
        tap(contacts, "Bob Byte");
        tap(contacts, "Carol Cole");
        // The group chat's uid identifies the group on the server.
        String uuid = createGroup(contacts, "Trip").getStringExtra("uid");

        // Bob writes to the group's uid, so the group appears in Ada's conversations.
        Peer bob = bobWrites(uuid, "groupchat", "hello group");
        ConversationActivity convos = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        ListView list = (ListView) convos.findViewById(android.R.id.list);
        // The list must show exactly one conversation titled "Trip"; the title is shown once the
        // group info has arrived.
        AppHost.waitFor(() -> list.getCount() == 1 && "Trip".equals(((Conversation) list.getItemAtPosition(0)).getTitle()), 5000);
        // Ada, who created the group, is a member as well as the two users she checked.
        assertEquals(Set.of(ADA, BOB, CAROL), Set.of(((Conversation) list.getItemAtPosition(0)).getMembers()));
        bob.close();
    }

    @Test
    public void addingPeopleToAOneToOneChatMakesAGroupWithTheOtherUserChecked() throws Exception {
        signInAndSync();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("uid", BOB).putExtra("type", "chat").putExtra("display_name", "Bob Byte")).setup().get();
        // add_user from a one-to-one chat opens the contacts screen with that intent.
        shadowOf(chat).clickMenuItem(R.id.add_user);
        ContactActivity contacts = contacts(AppHost.started(chat, ContactActivity.class));
        // Bob, the chat's other user, is already checked as a token.
        AppHost.waitFor(() -> tokens(contacts).equals(List.of("Bob Byte")), 5000);
        tap(contacts, "Carol Cole");
        String uuid = createGroup(contacts, "Three").getStringExtra("uid");
        // Reads the stub server's private groups map by reflection, looks up the new group by its
        // uid and reads its members field.
        Field groups = ChatStubServer.class.getDeclaredField("groups");
        groups.setAccessible(true);
        Object group = ((Map<?, ?>) groups.get(server)).get(uuid);
        Field members = group.getClass().getDeclaredField("members");
        members.setAccessible(true);
        // The group holds Ada, the user from the original chat and the newly checked user.
        assertEquals(Set.of(ADA, BOB, CAROL), members.get(group));
    }

    @Test
    public void aDeviceContactIsInvitedByItsEmailAndTheShareActionSendsTheInvitation() throws Exception {
        signInAndSync();
        ContactActivity contacts = contacts(new Intent());
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        // The invite button sits inside Zed's row view, which is built afresh before clicking.
        list.getAdapter().getView(rows(list).indexOf("Zed Zero"), null, list).findViewById(R.id.invite_button).performClick();
        AppHost.waitFor(() -> contacts.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) contacts.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The invitation dialog lists the contact's e-mail address and then the phone number.
        assertEquals(List.of("zed@example.com", "5550109"), List.of(dialog.getListView().getItemAtPosition(0), dialog.getListView().getItemAtPosition(1)));
        // Choosing the address sends a SENDTO intent with a mailto URI and the share text.
        shadowOf(dialog).clickOnItem(0);
        Intent invite = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("mailto:zed@example.com", Uri.decode(invite.getDataString()));
        assertEquals(contacts.getString(R.string.share_text), invite.getStringExtra(Intent.EXTRA_TEXT));

        // the intent the share action offers is kept in the provider's history model
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        Object history = get.invoke(null, contacts, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        // The model's intent must be a plain-text send carrying the same share text.
        Intent share = (Intent) model.getMethod("getIntent").invoke(history);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(contacts.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reads the text of one view in a whole activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theOwnProfileShowsTheServersDataAndAnotherUsersOffersChat() throws Exception {
        signInAndSync();
        UserProfileActivity me = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Ada's own profile shows her name, points, address and phone from the signed-in profile.
        assertEquals(List.of("Ada Lovelace", "0", ADA, "5550100"),
                List.of(text(me, R.id.name), text(me, R.id.points), text(me, R.id.email), text(me, R.id.phone)));
        // Editing is offered on the own profile and chat is not; the other user's profile below
        // does the opposite.
        assertTrue(shadowOf(me).getOptionsMenu().findItem(R.id.edit).isVisible());
        assertFalse(shadowOf(me).getOptionsMenu().findItem(R.id.chat).isVisible());

        // With EXTRA_USER the profile shows that user, fetched asynchronously, hence the wait for
        // the name.
        UserProfileActivity other = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra(UserProfileActivity.EXTRA_USER, BOB)).setup().get();
        AppHost.waitFor(() -> "Bob Byte".equals(text(other, R.id.name)), 5000);
        assertEquals(BOB, text(other, R.id.email));
        assertFalse(shadowOf(other).getOptionsMenu().findItem(R.id.edit).isVisible());
        // Chat from another user's profile starts a chat with that user's address as uid.
        shadowOf(other).clickMenuItem(R.id.chat);
        assertEquals(BOB, AppHost.started(other, ChatActivity.class).getStringExtra("uid"));
    }

    @Test
    public void editingTheOwnNameAndPhoneStoresTheServersEchoButANameWithoutLastNameIsRefused() throws Exception {
        AppHost.signIn(service, ADA, "secret1", "Ada", "Lovelace");
        UserProfileActivity me = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The first edit click enables the fields; each later click tries to save them.
        shadowOf(me).clickMenuItem(R.id.edit);
        ((EditText) me.findViewById(R.id.name)).setText("Ada");
        // A single word has no last name, so saving is refused with a toast and the fields stay
        // editable.
        shadowOf(me).clickMenuItem(R.id.edit);
        assertEquals("A full name is required", ShadowToast.getTextOfLatestToast());
        assertTrue(me.findViewById(R.id.name).isEnabled());

        ((EditText) me.findViewById(R.id.name)).setText("Ada King");
        ((EditText) me.findViewById(R.id.phone)).setText("5550199");
        // A two-word name is accepted: the fields lock at once, and the stored profile changes
        // only after the server's echo.
        shadowOf(me).clickMenuItem(R.id.edit);
        assertFalse(me.findViewById(R.id.name).isEnabled());
        // "Ada King" is stored split, "Ada" as first name and "King" as last, with the phone as
        // the first number.
        AppHost.waitFor(() -> "King".equals(User.getProfile().values.mLast), 5000);
        assertEquals("Ada", User.getProfile().values.mFirst);
        assertEquals("5550199", User.getProfile().values.mPhone[0]);
    }

    @Test
    public void theOwnPhotoOpensTheGalleryAndTheUploadedAvatarIsStoredAndShown() throws Exception {
        AppHost.onePicture();
        AppHost.signIn(service, ADA, "secret1", "Ada", "Lovelace");

        UserProfileActivity me = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Tapping the photo starts ProfileEditorActivity, which is then built from the started
        // intent.
        me.findViewById(R.id.photo).performClick();
        ActivityController<ProfileEditorActivity> step = Robolectric.buildActivity(ProfileEditorActivity.class,
                AppHost.started(me, ProfileEditorActivity.class)).setup();
        ProfileEditorActivity photo = step.get();
        AppHost.choosePhoto(step);
        // The avatar URL before upload, compared after the editor finishes to show a new one was
        // stored.
        String before = User.getAvatarUrl();
        photo.findViewById(R.id.next).performClick();
        AppHost.waitFor(photo::isFinishing, 5000);
        assertFalse(User.getAvatarUrl().equals(before));

        // A fresh profile screen must load the uploaded avatar.
        UserProfileActivity again = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        ImageView shown = (ImageView) again.findViewById(R.id.photo);
        // the placeholder and error images are shapes; a bitmap is the avatar fetched from the server
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // Picasso's batch delay
            return shown.getDrawable() instanceof BitmapDrawable;
        }, 5000);
    }
}
