/*
 * Bridges View.AccessibilityDelegate to an API typed with Object. wrap turns an
 * IcsDelegateListener into a platform delegate that hands every callback to the listener. The
 * static helpers take a delegate as Object, cast it and call the matching platform method.
 * createDefault gives the platform's own delegate, which does the view's standard handling. A
 * delegate passed to a helper that is not a View.AccessibilityDelegate makes the cast throw.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Platform accessibility delegate calls from API 14, for AccessibilityDelegateWrapper: the
 * delegate object is a View.AccessibilityDelegate.
 */
final class DelegateIcs {

    /**
     * Mirrors the seven platform callbacks, with node info passed as Object so implementers need
     * not name AccessibilityNodeInfo.
     */
    interface IcsDelegateListener {
        boolean dispatchPopulateEvent(View host, AccessibilityEvent event);
        void onInitializeEvent(View host, AccessibilityEvent event);
        void onInitializeNodeInfo(View host, Object info);
        void onPopulateEvent(View host, AccessibilityEvent event);
        boolean interceptEvent(ViewGroup host, View child, AccessibilityEvent event);
        void sendAccessibilityEvent(View host, int eventType);
        void sendEventUnchecked(View host, AccessibilityEvent event);
    }

    /** Forwards each platform callback to the listener. */
    static class ListenerDelegate extends View.AccessibilityDelegate {
        /**
         * Only the constructor sets this, and each override below reads it, so a null listener
         * makes every callback throw NullPointerException.
         */
        final IcsDelegateListener listener;

        ListenerDelegate(IcsDelegateListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return listener.dispatchPopulateEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            listener.onInitializeEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            listener.onInitializeNodeInfo(host, info);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            listener.onPopulateEvent(host, event);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            // The listener's boolean goes back to the platform unchanged and decides whether the
            // child's event goes on up.
            return listener.interceptEvent(host, child, event);
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            listener.sendAccessibilityEvent(host, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            listener.sendEventUnchecked(host, event);
        }
    }

    /**
     * A plain platform delegate, for callers that want the standard handling through the helpers
     * below.
     */
    static Object createDefault() {
        return new View.AccessibilityDelegate();
    }

    static Object wrap(IcsDelegateListener listener) {
        return new ListenerDelegate(listener);
    }

    static boolean dispatchPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
        return ((View.AccessibilityDelegate) delegate).dispatchPopulateAccessibilityEvent(host, event);
    }

    static void sendAccessibilityEvent(Object delegate, View host, int eventType) {
        ((View.AccessibilityDelegate) delegate).sendAccessibilityEvent(host, eventType);
    }

    static void onInitializeEvent(Object delegate, View host, AccessibilityEvent event) {
        ((View.AccessibilityDelegate) delegate).onInitializeAccessibilityEvent(host, event);
    }

    static void onPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
        ((View.AccessibilityDelegate) delegate).onPopulateAccessibilityEvent(host, event);
    }

    static void onInitializeNodeInfo(Object delegate, View host, Object info) {
        ((View.AccessibilityDelegate) delegate).onInitializeAccessibilityNodeInfo(host, (AccessibilityNodeInfo) info);
    }

    /**
     * Unlike sendAccessibilityEvent, which takes only an event type, this sends an event the
     * caller has already built.
     */
    static void sendEventUnchecked(Object delegate, View host, AccessibilityEvent event) {
        ((View.AccessibilityDelegate) delegate).sendAccessibilityEventUnchecked(host, event);
    }

    static boolean interceptEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
        return ((View.AccessibilityDelegate) delegate).onRequestSendAccessibilityEvent(host, child, event);
    }
}
