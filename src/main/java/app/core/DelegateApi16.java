/*
 * Adds the node-provider and action calls to the API 14 bridge. wrap builds a
 * DelegateIcs.ListenerDelegate that also forwards these two callbacks to the listener. The static
 * helpers call them on a delegate passed as an Object, which must be a View.AccessibilityDelegate.
 */
package app.core;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;

/**
 * Platform accessibility delegate calls added in API 16 (node providers and actions), for
 * AccessibilityDelegateWrapper.
 */
final class DelegateApi16 {

    interface DelegateListener extends DelegateIcs.IcsDelegateListener {
        Object getNodeProvider(View host);
        boolean performAction(View host, int action, Bundle args);
    }

    static Object wrap(final DelegateListener api16Listener) {
        return new DelegateIcs.ListenerDelegate(api16Listener) {
            @Override
            public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
                // The listener must return an AccessibilityNodeProvider or null, since any other
                // object makes this cast throw ClassCastException.
                return (AccessibilityNodeProvider) api16Listener.getNodeProvider(host);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return api16Listener.performAction(host, action, args);
            }
        };
    }

    static Object getNodeProvider(Object delegate, View host) {
        return ((View.AccessibilityDelegate) delegate).getAccessibilityNodeProvider(host);
    }

    static boolean performAction(Object delegate, View host, int action, Bundle args) {
        return ((View.AccessibilityDelegate) delegate).performAccessibilityAction(host, action, args);
    }
}
