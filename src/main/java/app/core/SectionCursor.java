/*
 * Presents a list of named sections as one cursor. The constructor turns each section name into a
 * one-row header cursor, interleaves the headers with the given content cursors, and wraps them in
 * a MergeCursor to which every Cursor method delegates. Callers tell header rows from content rows
 * with isSectionCursor, which looks for the marker column that only the headers are built with.
 * When no sections and no contents are given, no MergeCursor is built, and the null-guarded
 * methods answer as an empty cursor would.
 */
package app.core;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;

public class SectionCursor implements Cursor {

    /**
     * Second column of every header cursor. Prefixing the class's canonical name keeps it apart
     * from ordinary content column names, and isSectionCursor relies on that.
     */
    private static String SECTION_COLUMN = SectionCursor.class.getCanonicalName() + ".merge_section";
    /**
     * Stays null when both input arrays are empty. Only some of the methods below check for that.
     */
    private MergeCursor mergeCursor = null;


    /**
     * Null arrays are treated as empty. The merged cursor gets one slot per section header and one
     * per content cursor.
     */
    public SectionCursor(String[] sections, Cursor[] sectionContents) {
        if (sections == null) {
            sections = new String[0];
        }
        if (sectionContents == null) {
            sectionContents = new Cursor[0];
        }
        int slotCount = sections.length + sectionContents.length;
        if (slotCount == 0) {
            return;
        }
        // Interleave section header cursors with their content cursors
        Cursor[] cursors = new Cursor[slotCount];
        // Even slots hold headers and odd slots hold contents while both kinds remain. With 2
        // sections and 2 contents the slots are header0, contents0, header1, contents1. With 3
        // sections and 1 content, slot 3 is odd with i/2 = 1, so it reaches the last branch and
        // gets header2, appending the extra header after the content.
        for (int i = 0; i < cursors.length; i++) {
            Cursor cursor = null;
            int cursorSectionIdx = i / 2;
            int cursorSectionNext = i / 2 + 1;
            if (i % 2 == 0 && cursorSectionIdx < sections.length) {
                cursor = makeSectionCursor(sections[cursorSectionIdx]);
            } else if (i % 2 == 0 && cursorSectionNext < sections.length) {
                cursor = sectionContents[cursorSectionNext];
            } else if (i % 2 == 1 && cursorSectionIdx < sectionContents.length) {
                cursor = sectionContents[cursorSectionIdx];
            } else if (i % 2 == 1 && cursorSectionNext < sections.length) {
                cursor = makeSectionCursor(sections[cursorSectionNext]);
            }
            // A slot that matches none of the branches is left null.
            cursors[i] = cursor;
        }
        // MergeCursor walks the slot cursors one after another, so row positions count header rows
        // and content rows alike.
        mergeCursor = new MergeCursor(cursors);
    }

    /**
     * Builds a single-row header with _id 0 and the section name under SECTION_COLUMN.
     */
    private static MatrixCursor makeSectionCursor(String name) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SECTION_COLUMN});
        cursor.addRow(new Object[] {0, name});
        return cursor;
    }

    /**
     * No URI is reported here, even after setNotificationUri has forwarded one to mergeCursor.
     */
    @Override
    public Uri getNotificationUri() {
        return null;
    }

    /**
     * True when the cursor has exactly two columns and at least one row, and its second column is
     * named SECTION_COLUMN. MergeCursor reports the columns of the sub-cursor at its current
     * position. So a SectionCursor moved onto a header row passes this check, while a content row
     * passes only if its own columns have that same shape.
     */
    public static boolean isSectionCursor( Cursor cursor ) {
        return cursor != null && cursor.getColumnCount() == 2 && cursor.getCount() > 0 && cursor.getColumnName(1).equals(SECTION_COLUMN);
    }
    /**
     * MergeCursor closes each of its sub-cursors, so this also closes the content cursors given to
     * the constructor.
     */
    @Override
    public void close() {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.close();
    }

    @Override
    public boolean isClosed() {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.isClosed();
    }

    @Override
    public int getCount() {
        // Header rows plus all content rows. For example, 2 headers with contents of 3 and 2 rows
        // give 7, and the count is 0 when nothing was built.
        if(mergeCursor == null) {
            return 0;
        }
        return mergeCursor.getCount();
    }

    @Override
    public void deactivate() {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.deactivate();
    }

    @Override
    public void setExtras(Bundle extras) {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.setExtras(extras);
    }

    @Override
    public boolean moveToFirst() {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.moveToFirst();
    }

    @Override
    public int getColumnCount() {
        if(mergeCursor == null) {
            return 0;
        }
        return mergeCursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        if(mergeCursor == null) {
            return -1;
        }
        return mergeCursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        // Returns -1 rather than throwing when nothing was built.
        if(mergeCursor == null) {
            return -1;
        }
        return mergeCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if(mergeCursor == null) {
            return null;
        }
        return mergeCursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        if(mergeCursor == null) {
            return new String[0];
        }
        return mergeCursor.getColumnNames();
    }

    /**
     * This and the other value getters call mergeCursor without a null check. They read from
     * whichever sub-cursor holds the current position, and a header row offers only _id and
     * SECTION_COLUMN.
     */
    @Override
    public double getDouble(int columnIndex) {
        return mergeCursor.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mergeCursor.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return mergeCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mergeCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mergeCursor.getLong(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        return mergeCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mergeCursor.getString(columnIndex);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mergeCursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return mergeCursor.getBlob(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return mergeCursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        // With nothing built, the cursor reports itself as both before first and after last.
        if(mergeCursor == null) {
            return true;
        }
        return mergeCursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        if(mergeCursor == null) {
            return true;
        }
        return mergeCursor.isBeforeFirst();
    }

    @Override
    public boolean isFirst() {
        return mergeCursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return mergeCursor.isLast();
    }

    @Override
    public int getType(int columnIndex) {
        return mergeCursor.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return mergeCursor.isNull(columnIndex);
    }

    @Override
    public boolean moveToLast() {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.moveToLast();
    }

    @Override
    public boolean move(int offset) {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.move(offset);
    }

    /**
     * Positions span the interleaved sequence. With one-row headers and contents of 3 and 2 rows,
     * position 0 is header0, positions 1 to 3 are contents0, and position 4 is header1.
     */
    @Override
    public boolean moveToPosition(int position) {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.moveToPosition(position);
    }

    @Override
    public boolean moveToNext() {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.moveToNext();
    }

    @Override
    public int getPosition() {
        if(mergeCursor == null) {
            return -1;
        }
        return mergeCursor.getPosition();
    }

    @Override
    public boolean moveToPrevious() {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.moveToPrevious();
    }

    /**
     * Observers are forwarded to mergeCursor. With nothing built, the observer is dropped and
     * never notified.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.registerDataSetObserver(observer);
    }

    /**
     * Returns false when nothing was built. Otherwise the result comes from mergeCursor.
     */
    @Override
    public boolean requery() {
        if(mergeCursor == null) {
            return false;
        }
        return mergeCursor.requery();
    }

    @Override
    public Bundle respond(Bundle extras) {
        if(mergeCursor == null) {
            return null;
        }
        return mergeCursor.respond(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.setNotificationUri(cr, notifyUri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if(mergeCursor == null) {
            return;
        }
        mergeCursor.unregisterDataSetObserver(observer);
    }

}
