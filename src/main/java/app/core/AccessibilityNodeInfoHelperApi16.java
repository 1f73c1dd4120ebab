/*
 * Forwards reads and writes of a node's visibility and accessibility focus to an
 * AccessibilityNodeInfo received as a plain Object, so callers need no compile-time reference to
 * that type.
 */
package app.core;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Each method casts its argument, so passing anything but an AccessibilityNodeInfo throws
 * ClassCastException.
 */
class AccessibilityNodeInfoHelperApi16 {

    public static boolean isVisibleToUser(Object info) {
        return ((AccessibilityNodeInfo) info).isVisibleToUser();
    }

    /**
     * The node passed in is changed in place, and nothing is returned.
     */
    public static void setVisibleToUser(Object info, boolean visibleToUser) {
        ((AccessibilityNodeInfo) info).setVisibleToUser(visibleToUser);
    }

    public static boolean isAccessibilityFocused(Object info) {
        return ((AccessibilityNodeInfo) info).isAccessibilityFocused();
    }

    public static void setAccessibilityFocused(Object info, boolean focused) {
        ((AccessibilityNodeInfo) info).setAccessibilityFocused(focused);
    }
}
