package app.core;

import android.database.Cursor;

/**
 * Builds one object from the current row of a cursor.
 */
public interface CursorCreator<T> {
    T createFromCursor(Cursor cursor);
}
