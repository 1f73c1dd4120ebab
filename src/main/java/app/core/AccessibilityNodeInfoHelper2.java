package app.core;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Each method casts its argument, so passing anything but an AccessibilityNodeInfo throws
 * ClassCastException.
 */
class AccessibilityNodeInfoHelper2 {

    public static boolean isVisibleToUser2(Object info) {
        return ((AccessibilityNodeInfo) info).isVisibleToUser();
    }

    public static void setVisibleToUser2(Object info, boolean visibleToUser) {
        ((AccessibilityNodeInfo) info).setVisibleToUser(visibleToUser);
    }

    public static boolean isAccessibilityFocused2(Object info) {
        return ((AccessibilityNodeInfo) info).isAccessibilityFocused();
    }

    public static void setAccessibilityFocused2(Object info, boolean focused) {
        ((AccessibilityNodeInfo) info).setAccessibilityFocused(focused);
    }
}
