/*
 * A chat message whose JSON form is stored in a content-provider table. handle() sends a received
 * or own message to the event bus, the conversation's last-message preview and the read
 * timestamps, and saves messages whose card has a message. save() inserts on its first call and
 * updates by local id after that. Static helpers change status or payload, or delete rows by _id,
 * bulk insert batches, and test whether a row exists for a sender and timestamp.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.Conversation;
import com.alvatro.cyfr.models.User;

public class ChatMessage extends BaseMessage {

    /**
     * Content URI of the message table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.alvatro.cyfr/message");

    /**
     * PAYLOAD and STATUS are column names shared by contentValues and the static update helpers;
     * PATH is not read in this class.
     */
    public static final String PAYLOAD = "payload", PATH = "/message", STATUS = "status";
    public static final String[] ALL = {"_id", "chatfrom", "timestamp", "chatto", PAYLOAD, STATUS};
    /**
     * Selection used by exists, bound to a sender and a timestamp in that order.
     */
    public static final String FIND = "chatfrom = ? AND timestamp = ? ";

    /**
     * Step table read by decodeString: each entry read changes the next output code by the entry
     * minus 8, and registerTypes and save also pass some entries as decodeString arguments.
     */
    private final static byte[] encodedBytes =  { 31, -59, 75, 100, 21, 8, 5, 11, 19, 5, 14, 3, -5, 13, 1, 27, 13, 1, 27, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    private static int scrambleOffset = 225;
    /**
     * -1 means the message has no row yet; save() inserts while it is -1 and stores the returned
     * id.
     */
    private int mLocalId = -1;
    private int mStatus;
    private BasePayload mPayload;

    /**
     * Registers the payload subtypes with the object mapper.
     */
    public static void registerTypes() {
        // Registers GroupCard, Card and CodedBody under names built by decodeString. This must run
        // before payload JSON is read, because the external "type" property is resolved to a class
        // through these names.
        MainApplication.getMapper().registerSubtypes(new NamedType(GroupCard.class, decodeString(encodedBytes[6],
                encodedBytes[6] - 5, encodedBytes[7])),
                new NamedType(Card.class, decodeString(encodedBytes[14] - 1,
                encodedBytes[23], encodedBytes[11])),
                new NamedType(CodedBody.class, decodeString(encodedBytes[14] , encodedBytes[14] ,encodedBytes[14]|14)));
    }

    /**
     * The payload's subtype name is written as a separate "type" property next to the payload
     * instead of inside it.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type")
    public void setPayload(BasePayload payload) {
        this.mPayload = payload;
    }
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type")
    public BasePayload getPayload() {
        return mPayload;
    }

    @Override
    public String toString() {
        return getFrom() + ": " + mPayload;
    }

    /**
     * Local id and status are kept out of JSON; status is stored in its own column by
     * contentValues.
     */
    @JsonIgnore
    public void setLocalId(int value) {
        this.mLocalId = value;
    }
    @JsonIgnore
    public int getLocalId() {
        return this.mLocalId;
    }

    @JsonIgnore
    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    @JsonIgnore
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void handle() {
        // A message counts as sent by self when its sender equals the current username. For
        // non-card payloads the filter stays the sender.
        boolean sentBySelf = false;
        String filter = mFrom;

        if (mFrom.equals(User.getUsername())) {
            sentBySelf = true;
        }

        if (mPayload instanceof Card) {
            Card card = (Card) mPayload;

            // Group cards are keyed by the recipient (the group) and direct cards by the sender,
            // so replies land in the right conversation.
            if (card.isGroup())
                filter = getTo();
            else
                filter = getFrom();

            if (card.hasMessage()) {
                MainApplication.eventBus.post(this);
                // Preview order: the timer string wins; with no front text, one attachment gives
                // the attachment string and several give the plural string; otherwise the front
                // text is used, which may be null.
                String lastMessage = card.getMessage(Card.Side.FRONT);
                if (card.hasTimer()) {
                    lastMessage = MainApplication.getInstance().getString(R.string.timer_msg);
                } else if (lastMessage == null && card.getAttachments(Card.Side.FRONT).length == 1) {
                    lastMessage = MainApplication.getInstance().getString(R.string.attachment);
                } else if (lastMessage == null && card.getAttachments(Card.Side.FRONT).length > 1) {
                    lastMessage = MainApplication.getInstance().getString(R.string.attachments);
                }

                // Own messages update the recipient's conversation; received ones update the
                // conversation chosen by filter.
                if (sentBySelf) {
                    Conversation.updateLastMessage(getTo(), lastMessage, getTimestampInMillis(), card.isGroup());
                } else {
                    Conversation.updateLastMessage(filter, lastMessage, getTimestampInMillis(), card.isGroup());
                }
                    this.save(MainApplication.getInstance());
            }
        }

        // Only received messages raise the filter event and move the read timestamp, keyed by the
        // same filter as the conversation.
        if (!sentBySelf)  {
            MainApplication.eventBus.post(new MessageFilter(filter, getFrom(), mPayload.isActive()));
            ReadTimestamp.save(new ReadTimestamp(filter, getTimestampInMillis()));
        }

    }

    public void repair() {
        if (mPayload instanceof Card) {
            Card card = (Card) mPayload;
            // | repairs both sides, even once the front repair returns true.
            boolean hasData = card.repair(Card.Side.FRONT) | card.repair(Card.Side.BACK);

            // Status becomes 1 only when a side reports data; otherwise the stored status is left
            // as it was.
            if (hasData)
                setStatus(1);
        }
    }

    @Override
    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put("chatfrom", mFrom);
        values.put("chatto", mTo);
        values.put("timestamp", mTimestamp);
        values.put(STATUS, mStatus);
        values.put(PAYLOAD, toJSON(this));
        return values;
    }

    /**
     * Returns the row id. Any failure, checked or not, is rethrown unchanged through sneakyThrow,
     * so callers see the original exception type.
     */
    public int save(Context context) {
        try {
            if (mLocalId == -1) {
                mLocalId = super.save(context, CONTENT_URI);
            } else {
                ContentValues values = contentValues();
                Uri uri = ContentUris.withAppendedId(CONTENT_URI, mLocalId);
                ContentResolver resolver;
                try {
                    // The resolver comes from loading the class named by decodeString and calling
                    // its getContentResolver on context; the catch rethrows the cause of the
                    // reflective failure.
                    resolver = (ContentResolver) Class.forName(decodeString(encodedBytes[8], encodedBytes[11], encodedBytes[11] - 3))
                            .getMethod("getContentResolver").invoke(context);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                resolver.update(uri, values, null, null);
            }
            return mLocalId;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a "get" request carrying the page cache. Replies go to a PageCache.PageResultListener.
     */
    public static HistoryRequest fetchHistory(PageCache cache) {
        // Builds a "get" request whose payload is the cache; a new PageResultListener receives the
        // replies.
        HistoryRequest message = new HistoryRequest();
        message.setType("get");
        message.setPayload(cache);
        message.setResultListener(new PageCache.PageResultListener());

        return message;
    }

    /**
     * Moves rows with status 1 to status -2 and rows with status 2 to status 0.
     * */
    public static void resetInvalidUploads() {
        ContentValues cv = new ContentValues();
        cv.put(STATUS, -2);
        MainApplication.getInstance().getContentResolver().update(CONTENT_URI, cv, STATUS + "=?", new String[]{"1"});
        // The same ContentValues is reused: this put replaces -2, so each update writes only its
        // own status.
        cv.put(STATUS, 0);
        MainApplication.getInstance().getContentResolver().update(CONTENT_URI, cv, STATUS + "=?", new String[]{"2"});
    }

    /**
     * The long and int overloads run the same update by _id.
     */
    public static void setErrorStateForID(long id, int error) {
        ContentValues cv = new ContentValues();
        cv.put(STATUS, error);
        MainApplication.getInstance().getContentResolver().update(
                CONTENT_URI
                , cv
                , "_id=?"
                , new String[]{String.valueOf(id)});
    }

    public static void setErrorStateForID(int id, int error) {
        ContentValues cv = new ContentValues();
        cv.put(STATUS, error);
        MainApplication.getInstance().getContentResolver().update(
                CONTENT_URI
                , cv
                , "_id=?"
                , new String[] {String.valueOf(id)});
    }

    public static void delete(int id) {
        MainApplication.getInstance().getContentResolver().delete(
                CONTENT_URI
                , "_id=?"
                , new String[] {String.valueOf(id)}
            );
    }

    /**
     * Marks the row done with status 0 and replaces its stored JSON with payload.
     */
    public static void setTimedComplete(long id, String payload) {
        ContentValues cv = new ContentValues();
        cv.put(STATUS, 0);
        cv.put(PAYLOAD, payload);
        MainApplication.getInstance().getContentResolver().update(CONTENT_URI
                , cv
                , "_id=?"
                , new String[] {String.valueOf(id)});
    }

    /**
     * A null array is ignored. An empty array bulk-inserts nothing and updates no conversation.
     * Only the last element is passed to Conversation.update, and the inserted rows' ids are not
     * copied back into mLocalId.
     */
    public static void saveAll(ChatMessage[] messages) {
        if(messages == null)
            return;
        final ContentValues[] values = new ContentValues[messages.length];
        for (int i = 0; i < messages.length; i++) {
            values[i] = messages[i].contentValues();
            if (i == messages.length-1)
                Conversation.update(messages[i]);
        }

        MainApplication.getInstance().getContentResolver().bulkInsert(CONTENT_URI, values);
    }

    public static boolean exists(String aFrom, long aTimeStamp) {
        ContentResolver resolver = MainApplication.getInstance().getContentResolver();
        // The sort clause carries LIMIT 1, so at most one row is fetched. A null cursor counts as
        // no match, and the cursor is closed before returning.
        Cursor cursor = resolver.query(CONTENT_URI, new String[]{"_id"}, FIND,
                new String[]{aFrom, String.valueOf(aTimeStamp)},
                "_id ASC LIMIT 1");
        int cnt;
        if (cursor == null) cnt = 0;
        else cnt = cursor.getCount();
        if (cursor != null) cursor.close();
        return cnt > 0;
    }

    // Decodes a string from encodedBytes.
    private static String decodeString(int lengthBase, int seed, int offset) {
        int position = -1;
        int length = lengthBase + 4;
        int current = 103 - seed * 2;
        int index = 19 - offset;
        byte[] source = encodedBytes;
        byte[] decoded = new byte[length];
        int last = length - 1;
        if (source == null) {
            current = last + index++ - 8;
        }
        while (true) {
            position++;
            decoded[position] = (byte) current;
            if (position == last) {
                return new String(decoded, 0);
            }
            byte delta = source[index];
            index++;
            current = current + delta - 8;
        }
    }

    /**
     * Generic erasure lets a checked Throwable pass without being declared. The RuntimeException
     * return type only lets callers write throw at the call site.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Base class for message payloads.
     */
    @JsonSubTypes({ })
    public static class BasePayload {

        private boolean mActive;

        public boolean isActive() {
            return mActive;
        }

        public void setActive(boolean active) {
            this.mActive = active;
        }
    }

    /**
     * Event for a received message: the conversation key, the sender and the payload's active
     * flag.
     */
    public static final class MessageFilter {
        public String filter, from;
        public boolean active;

        public MessageFilter(String filter, String from, boolean active) {
            this.filter = filter;
            this.from = from;
            this.active = active;
        }
    }
}
