/*
 * Fills the shared DictionaryCache on a background thread, by one of two paths chosen by
 * User.needsDictionary. On the first load it builds an InputStream through reflection and reads it
 * line by line. It splits each "short->expanded" line, inserts it into the translation table
 * inside a single database transaction, and adds it to the cache. It then clears the
 * needs-dictionary flag. On later runs it reads short and hash back through the content provider
 * and fills the cache the same way, so both paths leave the cache in the same shape.
 */
package app.core;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.alvatro.cyfr.models.DictionaryItem;
import com.alvatro.cyfr.models.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class DictionaryLoadTask extends AsyncTask<Void,Void,Void> {

    /**
     * Delta table read by decode: after the first character, each one is the previous character
     * plus a table entry minus 26; the entries are also reused as numeric arguments to decode
     * calls.
     */
    private static final short[] ENCODED_STRINGS = {29, -29, 30, 66, 24, 41, -24, 81, 21, 11, 40, 30, 40, -10, 46, 29,
            22, 7, 57, 59, -5, 43, 29, 26, 31, 31, 19, 39, 16, 40, 23, 20, 21, -28, 79, 38, 25, 32, 11, 35, 32, -44, 94,
            13, 40, -43, 45, 76, 26, 12, 41, -13, 46, 39, 13, 32, 24, 39, 17, 47, 5, 49, -48, 79, 41, 33, 17, 30, 21,
            -39, 47, 64, 33, 18, 23, 39, -15, 63, 28, 31, 25, -7, 59, 24, 13, 22, 38, 31, 21, 37, 17, 47, 5, 49, -48,
            79, 41, 33, 17, 30, 21, -39, 95, 23, 15, 24, -27, 53, 71, -12, 43, 43, 9, 38, 18, 41, 11, 39, -5, 55, 15,
            24, 47, 118, -147, 147, -94, 45, 101, 139, -92, 82, -24, 35, -7, -38, 130, 24, 41, -25, 76, 26, 12, 41, 25,
            17, 47, 5, 49, -48, 79, 41, 33, 17, 30, 21, -39, 47, 64, 33, 18, 23, 39, 17, 47, 5, -25, 95, 12, 24, 44, 23,
            17, 37, 31, -49, 55, 52, 46, 56, 9, 39, 31, 19, 15, 45, 21, 29, -12, 61, 12, 29, 27, 39, 24, 41, -17, 63,
            31, 27, 7, 39, 15, 28, 39, 15, 19, 34, -39, 79, 42, 29, 36, 22, -8, 37, 26, 23, 30, 14, 30, 27, 15, 35, 30,
            40, 27, 17, 47, 5, -25, 95, 12, 24, 44, 23, 17, 37, 31, -49, 95, 23, 15, 24, -27, 45, 69, 21, 34, 29, 17,
            37, 14, 31, -3, 43, 43, 9, 38, 18, 41, 11, 39, -5, 55, 15, 24, 17, 47, 5, 49, -48, 79, 41, 33, 17, 30, 21,
            -39, 95, 23, 15, 24, -27, 63, 44, 24, 41, 13, 41, -15, 52, 46, -12, 55, 15, 24};
    /**
     * Used in a single decode call, where it is OR-ed with 0x84 to form the offset; nothing in
     * this class changes it.
     */
    private static int decodeSeed = 57;

    @Override
    protected Void doInBackground(Void... params) {
        // Created here if no one else has yet; both branches below add into this same instance.
        if (DictionaryCache.instance == null) {
            DictionaryCache.instance = new DictionaryCache();
        }

        DictionaryCache dictionaryCache = DictionaryCache.instance;

        // True means the table has not been loaded yet, so the file is parsed and stored;
        // otherwise the stored rows are read back.
        if (User.needsDictionary()) {
            ContentProviderClient cpc = MainApplication.getInstance()
                    .getContentResolver().acquireContentProviderClient("com.alvatro.cyfr");
            // getLocalContentProvider gives the provider object only when it runs in this process,
            // which the cast to MessageProvider relies on to reach the database directly.
            SQLiteDatabase db = ((MessageProvider) cpc.getLocalContentProvider()).getDatabase();
            // All inserts share one transaction; setTransactionSuccessful is reached only after
            // the whole loop, so any exception leaves endTransaction in finally to roll every
            // insert back.
            db.beginTransaction();
            try {
                // The input stream and its processing are resolved by reflection from encoded names
                Object source = MainApplication.class.getMethod(decode(132, -ENCODED_STRINGS[214], ENCODED_STRINGS[37]))
                        .invoke(MainApplication.getInstance());
                // rawStream is the result of calling a one-String-argument method on source; it is
                // the unwrapped input wrapped at the stream step below.
                Object rawStream = Class.forName(decode(ENCODED_STRINGS[16], ENCODED_STRINGS[219], ENCODED_STRINGS[112]))
                        .getMethod(decode(216, 0, ENCODED_STRINGS[89]), String.class)
                        .invoke(source, decode(199, -ENCODED_STRINGS[254], ENCODED_STRINGS[37]));
                // streamProcessor comes from a static method taking two Strings and must be set up
                // by the call with the int 2 before it wraps rawStream.
                Object streamProcessor = Class.forName(decode(ENCODED_STRINGS[129] + 1, ENCODED_STRINGS[60], ENCODED_STRINGS[16]))
                        .getMethod(decode(decodeSeed | 0x84, -ENCODED_STRINGS[214], ENCODED_STRINGS[2]), String.class, String.class)
                        .invoke(null, decode(ENCODED_STRINGS[17] - 1, ENCODED_STRINGS[14], ENCODED_STRINGS[4]),
                                decode(221, ENCODED_STRINGS[46], ENCODED_STRINGS[27]));
                // The method called on the decoded String returns the byte[] that the firstSpec
                // constructor below takes.
                Object materialBytes = String.class.getMethod(decode(-1, -ENCODED_STRINGS[214], ENCODED_STRINGS[65]), String.class)
                        .invoke(decode(ENCODED_STRINGS[123] - 1, ENCODED_STRINGS[170], ENCODED_STRINGS[36]),
                                decode(207, ENCODED_STRINGS[35], ENCODED_STRINGS[24]));
                Object firstSpec = Class.forName(decode(262, ENCODED_STRINGS[60], -ENCODED_STRINGS[13]))
                        .getDeclaredConstructor(byte[].class, String.class)
                        .newInstance(materialBytes, decode(219, ENCODED_STRINGS[14], ENCODED_STRINGS[35]));
                byte[] parameterBytes = {-110, -6, 102, 44, -3, -42, 41, -93, -48, 36, -1, 47, -9, 102, 66, -82};
                // parameterBytes[4] is -3, and -3 & 0xF is 13, so this sets parameterBytes[13] to
                // 51 before the array is passed to the constructor.
                parameterBytes[parameterBytes[4] & 0xF] = 51;
                Object secondSpec = Class.forName(decode(85, ENCODED_STRINGS[60], -ENCODED_STRINGS[214]))
                        .getDeclaredConstructor(byte[].class)
                        .newInstance((Object) parameterBytes);
                // Sets up streamProcessor with the int 2, firstSpec and secondSpec; it has to run
                // before the stream step, which hands streamProcessor to the wrapping constructor.
                Class.forName(decode(ENCODED_STRINGS[129] + 1, ENCODED_STRINGS[60], ENCODED_STRINGS[16]))
                        .getMethod(decode(ENCODED_STRINGS[131], ENCODED_STRINGS[17] - 1, ENCODED_STRINGS[89]),
                                int.class,
                                Class.forName(decode(158, ENCODED_STRINGS[60], ENCODED_STRINGS[4])),
                                Class.forName(decode(222, ENCODED_STRINGS[60], ENCODED_STRINGS[60] - 5)))
                        .invoke(streamProcessor, 2, firstSpec, secondSpec);
                InputStream stream = (InputStream) Class.forName(decode(ENCODED_STRINGS[107], ENCODED_STRINGS[60], ENCODED_STRINGS[9]))
                        .getDeclaredConstructor(InputStream.class,
                                Class.forName(decode(ENCODED_STRINGS[129] + 1, ENCODED_STRINGS[60], ENCODED_STRINGS[16])))
                        .newInstance(rawStream, streamProcessor);
                // No charset is given, so bytes are turned into text with the platform default
                // charset.
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                // Compiled once and reused for every line; clearBindings inside the loop drops the
                // previous line's values before rebinding.
                final SQLiteStatement statement = db.compileStatement(
                        "INSERT INTO translation (short, expanded, hash) VALUES (?, ?, ?)");

                String line;

                while ((line = reader.readLine()) != null) {
                    // Text before the first "->" is the short form and the text after it is the
                    // expanded form; parts after a second "->" are ignored. A line with no "->"
                    // has no entries[1] and throws, which rolls back the whole load and leaves
                    // needsDictionary true.
                    String[] entries = line.split("->");
                    // The hash is stored with the row so the else branch can rebuild the cache
                    // without hashing again.
                    int hash = ShortHashUtil.hash(entries[0]);
                    statement.clearBindings();
                    statement.bindString(1, entries[0]);
                    statement.bindString(2, entries[1]);
                    statement.bindLong(3, hash);
                    statement.executeInsert();

                    // -1 is the marker for entries kept as whole words; every other hash is cached
                    // with the short form's length.
                    if (hash == -1) {
                        dictionaryCache.addWord(entries[0]);
                    } else {
                        dictionaryCache.addHash(hash, entries[0].length());
                    }
                }

                // Only reached after every line was read; the transaction commits afterwards.
                User.setNeedsDictionary(false);

                statement.close();

                db.setTransactionSuccessful();
                reader.close();

            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                db.endTransaction();
            }

            // Released after endTransaction, so the database is not used through the client after
            // this.
            cpc.release();

        } else {
            String[] projection = new String[]{"short", "hash"};
            Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                    DictionaryItem.CONTENT_URI,
                    projection, null, null,
                    "hash ASC");
            String short_;
            int hash;
            while (cursor.moveToNext()) {
                short_ = cursor.getString(0);
                hash = cursor.getInt(1);
                if (hash == -1) {
                    dictionaryCache.addWord(short_);
                } else {
                    dictionaryCache.addHash(hash, short_.length());
                }
            }

            cursor.close();

        }

        return null;
    }

    // Builds a string from consecutive deltas in the encoded table
    private static String decode(int offset, int shift, int lengthBase) {
        // The index is incremented before the first table read, so deltas start at offset+5. The
        // string has 41 - lengthBase characters, and its first character is 111 - shift.
        int index = offset + 4;
        int length = 41 - lengthBase;
        int count = 0;
        short[] table = ENCODED_STRINGS;
        int value = 111 - shift;
        byte[] array = new byte[length];
        while (true) {
            // The cast keeps only the low 8 bits of value.
            array[count] = (byte) value;
            count++;
            index++;
            if (count == length) {
                // With hibyte 0, this String constructor turns each byte b into char (b & 0xFF),
                // so the result holds only characters 0 to 255.
                return new String(array, 0);
            }
            value = table[index] + value - 26;
        }
    }
}
