package com.alvatro.cyfr.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.alvatro.cyfr.R;

import app.core.MainApplication;
import app.core.ArchivedConversationStore;
import app.core.Card;
import app.core.ChatMessage;
import app.core.ContactResolver;
import app.core.HistoryRequest;
import app.core.ConversationListPayload;
import app.core.CursorCreator;
import app.core.RequestFactory;

/**
 * Model of one row in the conversation content provider. Rows are keyed by the pair of
 * conversation id (UID) and local username (USER), and every query here selects on that pair
 * through UPDATE.
 */
public class Conversation {

    //region String constants
    public static final Uri CONTENT_URI = Uri.parse("content://com.alvatro.cyfr/conversation");
    public static final String PATH = "/conversation";

    public static final String _ID = "_id";
    public static final String UID = "chatto";
    public static final String USER = "chatfrom";
    public static final String TYPE = "type";
    public static final String TIMESTAMP = "last_updated";
    public static final String DISPLAY_NAME = "display_name";
    public static final String MESSAGE = "last_message";
    public static final String MEMBERS = "members";
    public static final String STATUS = "status";

    /**
     * Shared selection for query, update and delete. Its arguments must always be ordered
     * {conversation id, local username}, since the UID placeholder comes first.
     */
    public static final String UPDATE = Conversation.UID + " = ? AND " + Conversation.USER + " = ?";

    public static final String[] ALL = {
            _ID,
            USER,
            DISPLAY_NAME,
            UID,
            TYPE,
            TIMESTAMP,
            MESSAGE,
            MEMBERS,
            STATUS
    };

    //endregion

    public Conversation() {

        // set default type, members, timestamp and status
        mType = "chat";
        // Empty rather than null, so a freshly built object returns an empty array from
        // getMembers. setMembers can still replace it with null.
        mMembers = new String[0];
        // The anonymous subclass only lets setToNow run before toMillis. The result is the current
        // time in UTC milliseconds since the epoch.
        mTimestamp = new Time("UTC"){{
            setToNow();
        }}.toMillis(false);
        mStatus = Status.ONLINE;
    }

    private String mUid;
    private String mType;
    private String mTitle;
    protected long mTimestamp;
    public String mText;

    private String[] mMembers;
    public ChatMessage mLastMessage;
    private int mStatus;

    /**
     * The id of the other participant in this conversation.
     *
     * @param uid The id of the other participant.
     */
    public void setUid(String uid) {
        mUid = uid;
    }

    /**
     * Returns the id of the other participant to this conversation.
     *
     * @return String UID. The id of the other participant.
     */
    public String getUid() {
        return mUid;
    }

    /**
     * Set the type of this conversation.
     *
     * @param type String type. The type of this conversation. Either groupchat or chat.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Get the type of this conversation. Either group or direct.
     *
     * @return String type. The type of this conversation. Either groupchat or chat.
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the name of the other participant of this conversation.
     *
     * @param name String name. The name of the other participant.
     */
    public void setTitle(String name) {
        mTitle = name;
    }

    /**
     * Get the name of the other participant to this conversation.
     *
     * @return String title. The name of the other participant.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the name of the contact associated with this conversation.
     * It may return the title or the name of a cached contact.
     *
     * @return Contact name
     */
    public String getDisplayName() {
        // A cached contact name wins over the server-provided title, so a renamed contact shows up
        // without touching the stored row.
        if (ContactResolver.hasContact(mUid)) {

            // we have a cached contact object - return the name
            return ContactResolver.getContact(mUid).getDisplayName();

        } else {

            // fall back to name as provided by server
            return getTitle();
        }
    }

    /**
     * Replace the list of current conversation member list with a new one.
     *
     * @param members A new member list to replace the list of current conversation members
     */
    public void setMembers(String[] members) {
        mMembers = members;
    }

    /**
     * Return the text of the last message of this conversation.
     *
     * @return Text of the last message
     */
    public String getText() {
        return mText;
    }

    /**
     * Get the list of participants in this group conversations.
     *
     * @return The list of participants in this group conversation
     */
    public String[] getMembers() {
        return mMembers;
    }

    /**
     * Get the timestamp when this message was received or sent by this user.
     * The timestamp will be in Milliseconds.
     *
     * @return Timestamp in ms (standard UNIX epoch time)
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the value representing the online status of this particular conversation partner.
     *
     * Currently only two valid values are supported: OFFLINE (0) and ONLINE (1)
     *
     * @return The status of the other conversation partner.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Creates a request to retrieve the list of conversations.
     *
     * @return Request that retrieves the conversation list
     */
    public static HistoryRequest refreshList() {

        // Only builds the request and does not send it. The result is handled by
        // ConversationListPayload.Listener.
        HistoryRequest request = new HistoryRequest();
        request.setFrom(User.getUsername());
        request.setType("get");
        request.setPayload(new ConversationListPayload());
        request.setResultListener(new ConversationListPayload.Listener());

        return request;
    }

    /**
     * Updates the conversation with the last message. The timestamp for this event will
     * be the current device date and time.
     *
     * @param uid ID of the conversation this msg was received.
     * @param lastMessage The last message to update the view with.
     * @param isGroup Group conversation or not.
     */
    public static void updateLastMessage(String uid, String lastMessage, boolean isGroup) {

        // The device clock is used as the delivery time, so the archive check in the overload
        // compares against local now.
        updateLastMessage(uid, lastMessage, new Time("UTC") {{
            setToNow();
        }}.toMillis(false), isGroup);

    }

    /**
     * Updates the conversation with the last message. The timestamp of the message is used to ensure,
     * that this will only ever be updated on timestamps newer than the time the conversation was archived.
     *
     * @param uid ID of the conversation this msg was received.
     * @param lastMessage The last message to update the view with.
     * @param timestamp The time in ms, the remote message has been delivered
     * @param isGroup Group conversation or not.
     */
    public static void updateLastMessage(String uid, String lastMessage, long timestamp, boolean isGroup) {

        // The comparison is strict, so a message stamped exactly at the archive time is dropped.
        if(timestamp > ArchivedConversationStore.getArchivedAt(uid)){

            // No DISPLAY_NAME is written here. A newly inserted row has none until updateInfo
            // fills it, and the Creator then shows the uid as title.
            ContentValues cv = new ContentValues();
            cv.put(USER, User.getUsername());
            cv.put(UID, uid);
            cv.put(TIMESTAMP, timestamp);
            cv.put(MESSAGE, lastMessage);
            cv.put(TYPE, isGroup ? "groupchat" : "chat");
            // Any newer message marks the partner online.
            cv.put(STATUS, Status.ONLINE);
            // Argument order must match UPDATE: conversation id first, then local username.
            upsert(cv, new String[]{uid, User.getUsername()});
        }
    }

    /**
     * Updates the {@link com.alvatro.cyfr.models.Conversation} for which this message was received.
     *
     * @param message The received message.
     */
    public static void update(ChatMessage message) {

        // Only Card payloads affect the conversation list; every other payload is ignored.
        if (message.getPayload() instanceof Card) {
            Card c = (Card) message.getPayload();

            // do the conversation update if time is later as stored one
            String conversationId = (message.getFrom().equals(User.getUsername()) || c.isGroup()) ? message.getTo() : message.getFrom();
            // Strictly newer than the stored row. With no row, getLastTimestamp yields 0, so any
            // positive timestamp passes.
            if (message.getTimestampInMillis() > getLastTimestamp(conversationId)) {

                message.handle();
            }
        }
    }

    /**
     * Insert-or-update keyed on selectionArgs {conversation id, local username}. An update only
     * touches the columns present in cv, so others keep their stored values. The name lookup below
     * runs only on first insert, never on update.
     */
    public static void upsert(ContentValues cv, String[] selectionArgs) {
        ContentResolver cr = MainApplication.getInstance().getContentResolver();

        int count = 0;
        // Only the row count matters, so only _ID is projected.
        Cursor c = cr.query(Conversation.CONTENT_URI, new String[]{Conversation._ID}, UPDATE, selectionArgs, null);
        if(c != null) {
            count = c.getCount();
            c.close();
        }

        if(count == 0){

            cr.insert(Conversation.CONTENT_URI, cv);
            // Comparing from the literal also handles a cv without TYPE, which then counts as a
            // direct chat.
            if ("groupchat".equals(cv.get(TYPE))) {

                // it is a group chat - request its details for name display
                MainApplication.eventBus.post(RequestFactory.requestFor(selectionArgs[0]));
            } else {

                // Direct chats resolve their name through the contact cache instead of a group
                // request.
                ContactResolver.fetchContacts(new String[]{selectionArgs[0]});
            }

        }else {
            cr.update(Conversation.CONTENT_URI, cv, UPDATE, selectionArgs);
        }
    }

    /**
     * Stores the current timestamp as archive time of this conversation so that all later events
     * with a timestamp older than this are ignored. The current Conversation object will be removed.
     */
    public void archive() {

        // The row is deleted first. A later message newer than the archive time written below
        // recreates it through upsert.
        remove(mUid);
        String uid = mUid;
        long now = System.currentTimeMillis();
        // The preferences file is opened lazily.
        if (ArchivedConversationStore.prefs == null) {
            ArchivedConversationStore.prefs = MainApplication.getInstance().getSharedPreferences("archived_conversations", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = ArchivedConversationStore.prefs.edit();
        // The key is "<username>:<conversation id>", so archive times are kept per local account,
        // e.g. "user1:conv7" maps to the current millis.
        editor.putLong(User.getUsername() + ":" + uid, now);
        // commit writes synchronously, so the archive time is stored before this returns.
        editor.commit();
    }

    /**
     * Values stored in the STATUS column.
     */
    public static class Status {

        public static final int OFFLINE = 0;
        public static final int ONLINE = 1;
    }

    /**
     * Removes the Conversation with the given id.
     *
     * @param conversationId id of the Conversation object which shall be removed from the database.
     */
    public static void remove(String conversationId) {

        ContentResolver cr = MainApplication.getInstance().getContentResolver();

        String[] selectionArgs = {conversationId, User.getUsername()};
        // Deletes only the local user's row for this conversation; other accounts' rows with the
        // same id stay.
        cr.delete(CONTENT_URI, UPDATE, selectionArgs);
    }

    /**
     * Returns the display name of the given id from a cached contact or the Conversation content provider.
     *
     * @param conversationId id of the conversation.
     * @return Display name as used in conversation.
     */
    public static String getDisplayName(String conversationId) {

        // check the id to avoid null pointer exception
        if (conversationId == null || User.getUsername() == null) {
            // The id itself is returned when nothing can be looked up, which includes returning
            // null for a null id.
            return conversationId;
        }

        // first check, if this contact has already been cached locally
        if (ContactResolver.hasContact(conversationId)) {

            // we have a cached contact object - return the name
            return ContactResolver.getContact(conversationId).getDisplayName();
        }

        // fetch display name directly from ContentProvider
        ContentResolver cr = MainApplication.getInstance().getContentResolver();
        String[] selectionArgs = {conversationId, User.getUsername()};
        Cursor c = cr.query(CONTENT_URI, new String[]{DISPLAY_NAME}, UPDATE, selectionArgs, null);
        // With no matching row, the id is returned unchanged.
        if (c.moveToFirst()) {
            conversationId = c.getString(0);
        }
        c.close();

        return conversationId;
    }

    /**
     * Returns the last timestamp for a certain recipient.
     *
     * @param id ID of a recipient you wish to find the last timestamp for
     * @return Timestamp in millis of last message or 0 if there hasn't been any exchanged yet.
     */
    public static long getLastTimestamp(String id) {

        // check the id to avoid null pointer exception
        if (id == null || User.getUsername() == null) return 0;

        ContentResolver cr = MainApplication.getInstance().getContentResolver();
        String[] selectionArgs = {id, User.getUsername()};
        Cursor c = cr.query(CONTENT_URI, new String[]{TIMESTAMP}, UPDATE, selectionArgs, null);

        // Stays 0 when no row exists, which makes any positive timestamp count as newer.
        long timestamp = 0;
        if (c.moveToFirst()) {
            timestamp = c.getLong(0);
        }
        c.close();

        return timestamp;
    }

    /**
     * Stores all Conversation objects inside the array whose last message is newer than the
     * archive time of the conversation, updating existing entries or inserting new ones.
     *
     * @param results Conversations to replace
     */
    public static void replaceAll(Conversation[] results) {

        // A null array is ignored, and entries without a last message are skipped below.
        if (results == null) return;

        for (int i = 0; i < results.length; i++) {
            Conversation c = results[i];
            if(c.mLastMessage != null){

                // only replace if timestamp is newer than the archived one
                if (c.mLastMessage.getTimestampInMillis() > ArchivedConversationStore.getArchivedAt(c.mUid)) {

                    String[] selectionArgs = {c.mUid, User.getUsername()};

                    // do we get the display name because of a group chat or contact?
                    if ("groupchat".equals(c.mType)) {

                        // it is a group chat - request its details for name display
                        MainApplication.eventBus.post(RequestFactory.requestFor(c.mUid));
                    } else {

                        // Here the name lookup runs on every stored entry. Upsert then repeats it
                        // when the row is new.
                        ContactResolver.fetchContacts(new String[]{c.mUid});
                    }

                    ContentValues cv = new ContentValues();
                    cv.put(USER, User.getUsername());
                    // The server title is written here, unlike in updateLastMessage.
                    cv.put(DISPLAY_NAME, c.mTitle);
                    cv.put(UID, c.mUid);
                    cv.put(TYPE, c.mType);
                    cv.put(TIMESTAMP, c.mLastMessage.getTimestampInMillis());

                    // obtain the corresponding message
                    Card card = (Card) c.mLastMessage.getPayload();
                    String message = card.getMessage(Card.Side.FRONT);
                    // A timer card never shows its text in the list; the timer string replaces it
                    // even when text exists.
                    if(card.hasTimer()){
                        message = MainApplication.getInstance().getString(R.string.timer_msg);
                    }else if(message == null && card.getAttachments(Card.Side.FRONT).length == 1){
                        message = MainApplication.getInstance().getString(R.string.attachment);
                    }else if(message == null && card.getAttachments(Card.Side.FRONT).length > 1){
                        message = MainApplication.getInstance().getString(R.string.attachments);
                    }

                    cv.put(MESSAGE, message);
                    cv.put(STATUS, Status.ONLINE);
                    upsert(cv, selectionArgs);
                }
            }
        }
    }

    /**
     * Update the display name and members of a {@link Conversation}.
     *
     * @param conversationId ID of the Conversation to be updated.
     * @param displayName Display name of the conversation/user
     * @param membersList List of members in this Conversation (comma separated)
     */
    public static void updateInfo(String conversationId, String displayName, String membersList) {

        // Touches only name and members, so message, timestamp and status keep their values.
        // Nothing happens if no row exists, because update does not insert.
        ContentValues cv = new ContentValues();
        cv.put(DISPLAY_NAME, displayName);
        cv.put(MEMBERS, membersList);
        String[] selectionArgs = {conversationId, User.getUsername()};
        // Provider failures are logged and swallowed, so callers never see them.
        try {
            ContentResolver cr = MainApplication.getInstance().getContentResolver();
            cr.update(Conversation.CONTENT_URI, cv, UPDATE, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Conversation from the current cursor row. STATUS is not read, so status always
     * stays the constructor's ONLINE.
     */
    public static class Creator implements CursorCreator<Conversation> {

        @Override
        public Conversation createFromCursor(Cursor c) {

            Conversation i = new Conversation();
            // A missing column or read failure is only logged. The partly filled object is still
            // returned, with constructor defaults for the unread fields.
            try{

                // load title, fall back to the uid if no display name is stored
                String displayColumn = c.isNull(c.getColumnIndex(DISPLAY_NAME)) ? UID : DISPLAY_NAME;
                i.mUid = c.getString(c.getColumnIndex(UID));
                // A row with display_name NULL and chatto "42" gets the title "42".
                i.mTitle = c.getString(c.getColumnIndex(displayColumn));

                i.mText = c.getString(c.getColumnIndex(MESSAGE));
                i.mType = c.getString(c.getColumnIndex(TYPE));
                i.mTimestamp = c.getLong(c.getColumnIndex(TIMESTAMP));

                String members = c.getString(c.getColumnIndex(Conversation.MEMBERS));
                if (members != null) {
                    // The separator is exactly comma plus space: "a, b" gives ["a", "b"], while
                    // "a,b" stays one element. A NULL column keeps the empty array.
                    i.mMembers = members.split(", ");
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            return i;
        }
    }
}
