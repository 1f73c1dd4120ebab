/*
 * Loads a cursor on a background thread and wraps it in a ConversationCursor with the given
 * creator, so its rows can be read back as objects. A null cursor is passed through unchanged.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * A cursor loader whose cursor turns its rows into objects through the creator.
 */
public class ConversationLoader<T> extends CursorLoader {
    private final CursorCreator<T> creator;

    public ConversationLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CursorCreator<T> creator) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.creator = creator;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        return cursor == null ? null : new ConversationCursor<T>(cursor, creator);
    }
}
