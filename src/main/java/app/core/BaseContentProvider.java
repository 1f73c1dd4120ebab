/*
 * Sends every query, insert, update and delete to the table the subclass names for the URI,
 * narrowing the operation to a single row when the last path segment is all digits. The row id is
 * appended both to the selection and to its arguments, in matching order. Cursors watch the same
 * query-less URI that writes notify, so a write made through any query variant refreshes them.
 * bulkInsert runs in one transaction and counts only the rows actually written. databaseHelper
 * must be non-null before any operation runs.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A provider with one table per URI (getTableName); an item URI ("/#") narrows to that _id. Query
 * parameter "groupBy" groups the rows, the sort order goes into the SQL as given, and every change
 * notifies the URI without its query. Rows that clash with a UNIQUE key replace the stored row in
 * wishlist and responses, and are dropped elsewhere.
 */
public abstract class BaseContentProvider extends ContentProvider {
    /**
     * Static, so a single matcher is shared by every subclass of this provider.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    protected DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        return true;
    }

    protected abstract String getTableName(Uri uri);

    /**
     * Returns false for a null cursor as well as for an empty one.
     */
    public static boolean hasRows(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    private static Uri baseUri(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        // For example, ".../messages/42" is an item URI with id 42, while ".../messages" is not.
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the _id test: "a=? OR b=?" becomes "(a=? OR b=?) AND _id = ?".
        return selection == null || selection.isEmpty() ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        // The id goes last to match the _id placeholder that where appends last; args {"x"} on
        // ".../7" become {"x","7"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(baseUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(getTableName(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
                uri.getQueryParameter("groupBy"), null, sortOrder);
        // The cursor watches the query-less URI because that is the exact URI notifyChange sends.
        cursor.setNotificationUri(getContext().getContentResolver(), baseUri(uri));
        return cursor;
    }

    private long insertRow(SQLiteDatabase db, String table, ContentValues values) {
        int conflict = "wishlist".equals(table) || "responses".equals(table)
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        // insertWithOnConflict returns -1 when no row is written, for example when a clash is
        // ignored.
        return db.insertWithOnConflict(table, null, values, conflict);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = insertRow(databaseHelper.getWritableDatabase(), getTableName(uri), values);
        notifyChange(uri);
        // A failed or ignored insert still notifies observers, but returns null instead of a row
        // URI.
        return id == -1 ? null : ContentUris.withAppendedId(baseUri(uri), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = getTableName(uri);
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (insertRow(db, table, value) != -1) {
                    count++;
                }
            }
            // Without this call, endTransaction rolls everything back, so an exception in any
            // single insert discards the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().update(getTableName(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().delete(getTableName(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Item URIs get the cursor.item prefix and others get cursor.dir, followed by the table
        // name.
        return (isItem(uri) ? "vnd.android.cursor.item/vnd.com.alvatro.cyfr." : "vnd.android.cursor.dir/vnd.com.alvatro.cyfr.")
                + getTableName(uri);
    }
}
