/*
 * Wraps AccessibilityRecord calls in static methods that take and return plain Object, so callers
 * never name the type. Each setter casts its argument back, so any other object makes it throw
 * ClassCastException.
 */
package app.core;

import android.view.accessibility.AccessibilityRecord;

class AccessibilityRecordHelper {
    public static Object obtain() {
        return AccessibilityRecord.obtain();
    }

    public static void setFromIndex(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    public static void setItemCount(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    public static void setScrollable(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }

    public static void setToIndex(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }
}
