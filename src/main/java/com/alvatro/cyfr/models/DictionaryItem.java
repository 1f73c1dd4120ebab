package com.alvatro.cyfr.models;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.core.MainApplication;
import app.core.Card;
import app.core.MessageProvider;
import app.core.ShortHashUtil;

/**
 * Represents an item in the Lingo dictionary the user has created.
 */
public class DictionaryItem implements Parcelable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.alvatro.cyfr/translation");
    public static final Uri UNIQUE_LINGO = Uri.parse(CONTENT_URI.toString() + "?groupBy=short");
    public static final String PATH = "/translation";

    public static final String _ID = "_id";
    public static final String SHORT = "short";
    public static final String EXPANDED = "expanded";
    public static final String EXPAND_COUNT = "expand_count";
    public static final String USED_COUNT = "used_count";
    public static final String USED_AT = "used_at";
    public static final String HASH = "hash";

    /**
     * Raw SQL run straight on the database rather than through the provider. It matches the exact
     * short/expanded pair and never inserts, so pairs not yet stored are not counted.
     */
    public static final String INCREMENT_USAGE = "UPDATE translation SET used_count = used_count + 1 WHERE short = ? AND expanded = ? ";

    private String mShort;
    private String mExpanded;

    // hashValue to check what this short hashes to
    private int mHash;
    private long mLastUsed;
    private long mExpandCount;
    private long mUsedCount;

    public DictionaryItem() {}

    /**
     * Constructs a DictionaryItem using the original code piece and its translation.
     *
     * @param code String raw code in the message.
     * @param t Translation to store
     */
    public DictionaryItem(String code, Card.Translation t){

        this.mShort = t.getLyngo(code);
        this.mExpanded = t.alt;
        // Hashed from the lowercased short, the same casing getContentValues stores.
        this.mHash = ShortHashUtil.hash(mShort.toLowerCase());
    }

    /**
     * Instantiate a DictionaryItem from a cursor position.
     *
     * @param c Cursor containing the data that is loaded
     * @return DictionaryItem The item at the current cursor position
     */
    public static DictionaryItem fromCursor(Cursor c) {

        // Returns null for a null cursor or one not positioned on a row.
        if(c == null || c.isBeforeFirst() || c.isAfterLast()) return null;

        DictionaryItem item = new DictionaryItem();
        item.mShort = c.getString(c.getColumnIndex(SHORT));
        item.mExpanded = c.getString(c.getColumnIndex(EXPANDED));
        item.mLastUsed = c.getLong(c.getColumnIndex(USED_AT));
        item.mUsedCount = c.getLong(c.getColumnIndex(USED_COUNT));
        item.mExpandCount = c.getLong(c.getColumnIndex(EXPAND_COUNT));
        item.mHash = c.getInt(c.getColumnIndex(HASH));

        return item;
    }

    public void setShort(String aShort) {
        this.mShort = aShort;
    }

    public String getShort() {
        // Reads are lowercased, so items differing only in case compare equal; a null value stays
        // null.
        if(mShort == null) return mShort;
        return mShort.toLowerCase();
    }

    public void setExpanded(String expanded) {
        this.mExpanded = expanded;
    }

    public String getExpanded() {
        if(mExpanded == null) return mExpanded;
        return mExpanded.toLowerCase();
    }

    public void setHash(int hash) {
        this.mHash = hash;
    }

    public int getHash() {
        return mHash;
    }

    /**
     * Creates a {@code ContentValues} object representing this {@link DictionaryItem}.
     *
     * @return A ContentValues object wrapping the data.
     */
    public ContentValues getContentValues(){

        ContentValues cv = new ContentValues();
        // Both text columns are stored lowercased. Usage counts and last-use time are not written.
        cv.put(SHORT, mShort.toLowerCase());
        cv.put(EXPANDED, mExpanded.toLowerCase());
        cv.put(HASH, mHash);

        return cv;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof DictionaryItem)){
            return false;
        }

        final DictionaryItem item = (DictionaryItem) obj;
        // Case-insensitive through the lowercasing getters; hash and usage fields are ignored.
        return TextUtils.equals(getShort(), item.getShort()) &&
                TextUtils.equals(item.getExpanded(), getExpanded());
    }

    /**
     * Save a DictionaryItem to the database.
     *
     * @param context Android context used to obtain the content resolver.
     */
    public void save(Context context) {
        try {
            ContentValues cv = getContentValues();
            ContentResolver cr;
            try {
                // obtain the content resolver reflectively from the given context
                cr = (ContentResolver) Class.forName(decodeString(0, 0, 0)).getMethod("getContentResolver", null)
                        .invoke(context, null);
            } catch (Throwable e) {
                // Rethrows the cause of the reflective failure instead of the wrapper.
                throw e.getCause();
            }
            cr.insert(DictionaryItem.CONTENT_URI, cv);
        } catch (Throwable undeclared) {
            // Any Throwable, checked or not, propagates unchanged without a throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Updates the usage of the keys according to their usage in the message. This will translate
     * the Card to its expanded and lingo formats, and increase corresponding values in the
     * dictionary.
     *
     * @param message Message whose translations are counted.
     */
    public static void updateUsage(Card message) {

        // The front is counted before the back. A side without message text or translations is
        // skipped.
        updateForLayer(message, Card.Side.FRONT);
        updateForLayer(message, Card.Side.BACK);
    }

    private static void updateForLayer(Card message, Card.Side side){

        String msg = message.getMessage(side);
        Card.Translation[] translations = message.getTranslations(side);

        if(msg == null || translations == null) return;

        ContentResolver cr = MainApplication.getInstance().getContentResolver();
        // The provider must run in this process: getLocalContentProvider hands back the provider
        // object itself, so its database can be used directly.
        ContentProviderClient client = cr.acquireContentProviderClient("com.alvatro.cyfr");
        MessageProvider mp = (MessageProvider) client.getLocalContentProvider();
        SQLiteDatabase db = mp.getDatabase();

        try{
            // All increments for one side commit together. Any exception rolls back that whole
            // side and is only logged.
            db.beginTransaction();
            for(Card.Translation t : translations){

                db.execSQL(INCREMENT_USAGE, new Object[]{t.getLyngo(msg), t.alt});
            }
            db.setTransactionSuccessful();
        }catch (Exception e){

            e.printStackTrace();
        }finally {

            db.endTransaction();
            client.release();
        }
    }

    /***************************************************************************
     ********************************                  *************************
     ******************************** Parcelable API *************************
     ********************************                  *************************
     ***************************************************************************/

    public static final Parcelable.Creator<DictionaryItem> CREATOR = new Parcelable.Creator<DictionaryItem>() {
        @Override
        public DictionaryItem createFromParcel(Parcel source) {
            return new DictionaryItem(source);
        }

        @Override
        public DictionaryItem[] newArray(int size) {
            return new DictionaryItem[size];
        }
    };

    /**
     * Read order must match writeToParcel: short, expanded, hash. Usage counts and last use are
     * not parcelled.
     */
    private DictionaryItem(Parcel in){
        mShort = in.readString();
        mExpanded = in.readString();
        mHash = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mShort);
        dest.writeString(mExpanded);
        dest.writeInt(mHash);
    }

    /**
     * Clears only the in-memory fields; nothing is saved.
     */
    public void resetUsedData() {
        mUsedCount = 0;
        mLastUsed = 0;
    }

    @Override
    public String toString() {
        // Returns the stored case, unlike getExpanded, and may be null.
        return mExpanded;
    }

    private static final byte[] ENCODED = {88, 71, -89, -51, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52,
            7, 14, -7, 27, 4};
    private static int k = 64;

    // decodes an obfuscated string from the encoded table
    private static String decodeString(int a, int b, int c) {
        int length = 23 - b * 2;
        int value = 97 - a * 3;
        int index = 3 - c * 4;
        int pos = 0;
        byte[] source = ENCODED;
        byte[] data = new byte[length];
        if (source == null) {
            value = index + length - 8;
        }
        while (true) {
            index++;
            data[pos] = (byte) value;
            if (++pos == length) {
                return new String(data, 0);
            }
            value = value + source[index] - 8;
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable escapes as is. The return type lets
        // callers write "throw rethrow(e)", although this never returns.
        throw (T) thrown;
    }
}
