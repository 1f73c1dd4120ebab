package app.core;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that also hands out its current row as an object made by the creator.
 */
public class ConversationCursor<T> extends CursorWrapper {
    private final CursorCreator<T> creator;

    public ConversationCursor(Cursor cursor, CursorCreator<T> creator) {
        super(cursor);
        this.creator = creator;
    }

    public T get() {
        return creator.createFromCursor(this);
    }
}
