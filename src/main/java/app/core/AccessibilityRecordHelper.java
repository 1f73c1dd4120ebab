package app.core;

import android.view.accessibility.AccessibilityRecord;

/**
 * Static wrappers that take Object, so callers never name AccessibilityRecord. A record of any
 * other type throws ClassCastException.
 */
class AccessibilityRecordHelper {
    public static Object obtain() {
        return AccessibilityRecord.obtain();
    }

    public static void setFromIndex2(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    public static void setItemCount2(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    public static void setScrollable2(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }

    public static void setToIndex2(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }
}
