/*
 * Bridges accessibility callbacks between Android views and a platform delegate, choosing the
 * bridge once per process from the SDK level. A static strategy object, picked in the static
 * initializer, makes the platform calls. A default delegate it builds, shared by all instances,
 * gives the stock behaviour. Each instance gets its own bridged object whose callbacks route back
 * into that instance's public methods, and those methods forward to the shared default. A subclass
 * that overrides a public method replaces the stock handling for that callback, and calling super
 * keeps it. Below API 14 every call is a no-op or returns a fixed value.
 */
package app.core;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityDelegateWrapper {
    /**
     * Chosen once in the static initializer; every instance shares it and it does not change after
     * the class loads.
     */
    private static final AccessibilityImpl IMPL;
    /**
     * Platform delegate built by IMPL.createDefault and passed to IMPL by every public method, so
     * those methods perform the framework's default handling; it is null below API 14.
     */
    private static final Object defaultDelegate;
    /**
     * Per-instance bridged object whose callbacks call this instance's methods; it is null below
     * API 14 because BaseImpl.wrap returns null.
     */
    final Object delegate;

    static {
        // The highest matching level wins: API 16 and up get the ICS bridge plus node providers
        // and actions, 14 and 15 get the ICS bridge, and older levels get no-ops. For example, on
        // API 15 the first test fails and the second picks Api14Impl.
        if(Build.VERSION.SDK_INT >= 16) {
            IMPL = new Api16Impl();
        } else if(Build.VERSION.SDK_INT >= 14) {
            IMPL = new Api14Impl();
        } else {
            IMPL = new BaseImpl();
        }

        // Built after IMPL is assigned, since the default delegate comes from the chosen strategy.
        defaultDelegate = IMPL.createDefault();
    }

    public AccessibilityDelegateWrapper() {
        super();
        // Passing this gives the bridge a reference to this instance, so framework callbacks on
        // the returned object reach this instance's methods, including subclass overrides.
        this.delegate = IMPL.wrap(this);
    }

    /**
     * Package-private accessor for the bridged platform object; it returns null below API 14.
     */
    Object getDelegate() {
        return this.delegate;
    }

    /**
     * This and the following public methods forward to the shared default delegate, so an instance
     * that overrides nothing acts as the framework's stock delegate.
     */
    public void sendAccessibilityEvent(View view, int eventType) {
        AccessibilityDelegateWrapper.IMPL.sendAccessibilityEvent(AccessibilityDelegateWrapper.defaultDelegate, view, eventType);
    }

    public void onInitializeEvent(View view, AccessibilityEvent event) {
        AccessibilityDelegateWrapper.IMPL.onInitializeEvent(AccessibilityDelegateWrapper.defaultDelegate, view, event);
    }

    public boolean dispatchPopulateEvent(View view, AccessibilityEvent event) {
        return AccessibilityDelegateWrapper.IMPL.dispatchPopulateEvent(AccessibilityDelegateWrapper.defaultDelegate, view, event);
    }

    public void sendEventUnchecked(View view, AccessibilityEvent event) {
        AccessibilityDelegateWrapper.IMPL.sendEventUnchecked(AccessibilityDelegateWrapper.defaultDelegate, view, event);
    }

    public void onPopulateEvent(View view, AccessibilityEvent event) {
        AccessibilityDelegateWrapper.IMPL.onPopulateEvent(AccessibilityDelegateWrapper.defaultDelegate, view, event);
    }

    public void onInitializeNodeInfo(View view, AccessibilityNodeInfoCompat info) {
        AccessibilityDelegateWrapper.IMPL.onInitializeNodeInfo(AccessibilityDelegateWrapper.defaultDelegate, view, info);
    }

    /**
     * Below API 14 this returns true without consulting any delegate.
     */
    public boolean interceptEvent(ViewGroup group, View view, AccessibilityEvent event) {
        return AccessibilityDelegateWrapper.IMPL.interceptEvent(AccessibilityDelegateWrapper.defaultDelegate, group, view, event);
    }

    /**
     * Returns null below API 16, because Api14Impl inherits BaseImpl's null. On 16 and up a null
     * platform provider also gives null.
     */
    public AccessibilityNodeProviderCompat getNodeProvider(View view) {
        return AccessibilityDelegateWrapper.IMPL.getNodeProvider(AccessibilityDelegateWrapper.defaultDelegate, view);
    }

    /**
     * Returns false below API 16, since only Api16Impl forwards actions to the platform.
     */
    public boolean performAction(View view, int action, Bundle args) {
        return AccessibilityDelegateWrapper.IMPL.performAction(AccessibilityDelegateWrapper.defaultDelegate, view, action, args);
    }

    /**
     * Adds node-provider and action support on top of the ICS bridge; createDefault and the event
     * and node-info methods are inherited from Api14Impl.
     */
    static class Api16Impl extends Api14Impl {
        public Api16Impl() {
            super();
        }

        /**
         * Same forwarding as Api14Impl.wrap plus getNodeProvider and performAction, so on API 16
         * and up a subclass can also supply a provider and handle actions.
         */
        @Override
        public Object wrap(final AccessibilityDelegateWrapper listener) {
            return DelegateApi16.wrap(new DelegateApi16.DelegateListener() {
                @Override
                public void onInitializeEvent(View v, AccessibilityEvent event) {
                    listener.onInitializeEvent(v, event);
                }

                @Override
                public void sendEventUnchecked(View v, AccessibilityEvent event) {
                    listener.sendEventUnchecked(v, event);
                }

                @Override
                public void sendAccessibilityEvent(View v, int eventType) {
                    listener.sendAccessibilityEvent(v, eventType);
                }

                @Override
                public boolean interceptEvent(ViewGroup group, View v, AccessibilityEvent event) {
                    return listener.interceptEvent(group, v, event);
                }

                // Raw node info is wrapped in AccessibilityNodeInfoCompat before reaching the listener.
                @Override
                public void onInitializeNodeInfo(View v, Object info) {
                    listener.onInitializeNodeInfo(v, new AccessibilityNodeInfoCompat(info));
                }

                @Override
                public boolean dispatchPopulateEvent(View v, AccessibilityEvent event) {
                    return listener.dispatchPopulateEvent(v, event);
                }

                @Override
                public void onPopulateEvent(View v, AccessibilityEvent event) {
                    listener.onPopulateEvent(v, event);
                }

                @Override
                public boolean performAction(View v, int action, Bundle args) {
                    return listener.performAction(v, action, args);
                }

                @Override
                public Object getNodeProvider(View host) {
                    // AccessibilityNodeProviderCompat is unwrapped to the platform object for the framework;
                    // null stays null.
                    AccessibilityNodeProviderCompat provider = listener.getNodeProvider(host);
                    Object res;
                    if(provider != null) {
                        res = provider.getProvider();
                    }
                    else {
                        res = null;
                    }

                    return res;
                }
            });
        }

        /**
         * Wraps the raw platform provider in AccessibilityNodeProviderCompat, mapping null to null
         * so callers can test the result directly.
         */
        @Override
        public AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host) {
            Object provider = DelegateApi16.getNodeProvider(delegate, host);
            AccessibilityNodeProviderCompat res;
            if(provider != null) {
                res = new AccessibilityNodeProviderCompat(provider);
            }
            else {
                res = null;
            }

            return res;
        }

        /**
         * The action id and argument bundle pass through to the platform unchanged.
         */
        @Override
        public boolean performAction(Object delegate, View host, int action, Bundle args) {
            return DelegateApi16.performAction(delegate, host, action, args);
        }

    }

    /**
     * ICS bridge: each method hands the raw delegate object to DelegateIcs, and wrap builds a
     * listener that covers the event and node-info callbacks but not node providers or actions.
     */
    static class Api14Impl extends BaseImpl {
        public Api14Impl() {
            super();
        }

        /**
         * Creates the platform delegate stored in defaultDelegate.
         */
        @Override
        public Object createDefault() {
            return DelegateIcs.createDefault();
        }

        @Override
        public boolean dispatchPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
            return DelegateIcs.dispatchPopulateEvent(delegate, host, event);
        }

        @Override
        public void sendAccessibilityEvent(Object delegate, View host, int eventType) {
            DelegateIcs.sendAccessibilityEvent(delegate, host, eventType);
        }

        @Override
        public void onInitializeEvent(Object delegate, View host, AccessibilityEvent event) {
            DelegateIcs.onInitializeEvent(delegate, host, event);
        }

        /**
         * The listener routes each framework callback to the matching method of the given wrapper;
         * raw node info is wrapped in AccessibilityNodeInfoCompat first.
         */
        @Override
        public Object wrap(final AccessibilityDelegateWrapper listener) {
            return DelegateIcs.wrap(new DelegateIcs.IcsDelegateListener() {
                @Override
                public void onInitializeEvent(View v, AccessibilityEvent event) {
                    listener.onInitializeEvent(v, event);
                }

                @Override
                public void sendEventUnchecked(View v, AccessibilityEvent event) {
                    listener.sendEventUnchecked(v, event);
                }

                @Override
                public void sendAccessibilityEvent(View v, int eventType) {
                    listener.sendAccessibilityEvent(v, eventType);
                }

                @Override
                public boolean interceptEvent(ViewGroup group, View v, AccessibilityEvent event) {
                    return listener.interceptEvent(group, v, event);
                }

                @Override
                public void onInitializeNodeInfo(View v, Object info) {
                    listener.onInitializeNodeInfo(v, new AccessibilityNodeInfoCompat(info));
                }

                @Override
                public boolean dispatchPopulateEvent(View v, AccessibilityEvent event) {
                    return listener.dispatchPopulateEvent(v, event);
                }

                @Override
                public void onPopulateEvent(View v, AccessibilityEvent event) {
                    listener.onPopulateEvent(v, event);
                }
            });
        }

        @Override
        public void onPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
            DelegateIcs.onPopulateEvent(delegate, host, event);
        }

        /**
         * Unwraps the compat node to the platform object with getInfo before passing it on, so
         * info must not be null here.
         */
        @Override
        public void onInitializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info) {
            DelegateIcs.onInitializeNodeInfo(delegate, host, info.getInfo());
        }

        @Override
        public void sendEventUnchecked(Object delegate, View host, AccessibilityEvent event) {
            DelegateIcs.sendEventUnchecked(delegate, host, event);
        }

        @Override
        public boolean interceptEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
            return DelegateIcs.interceptEvent(delegate, host, child, event);
        }

    }

    /**
     * Fallback below API 14: no platform delegate exists, so each method ignores its arguments and
     * returns null, false, true or nothing.
     */
    static class BaseImpl implements AccessibilityImpl {
        BaseImpl() {
            super();
        }

        @Override
        public Object createDefault() {
            return null;
        }

        @Override
        public boolean dispatchPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
            return false;
        }

        @Override
        public void sendAccessibilityEvent(Object delegate, View host, int eventType) {
        }

        @Override
        public void onInitializeEvent(Object delegate, View host, AccessibilityEvent event) {
        }

        @Override
        public void onPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
        }

        @Override
        public void onInitializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info) {
        }

        @Override
        public void sendEventUnchecked(Object delegate, View host, AccessibilityEvent event) {
        }

        /**
         * The only BaseImpl method that answers true.
         */
        @Override
        public boolean interceptEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
            return true;
        }

        @Override
        public AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host) {
            return null;
        }

        @Override
        public boolean performAction(Object delegate, View host, int action, Bundle args) {
            return false;
        }

        /**
         * Returning null leaves each wrapper's delegate field null on old platforms.
         */
        @Override
        public Object wrap(AccessibilityDelegateWrapper listener) {
            return null;
        }

    }

    /**
     * Operations each platform strategy supplies; every method except createDefault and wrap takes
     * the delegate to act on as its first argument.
     */
    static abstract interface AccessibilityImpl {
        Object createDefault();
        Object wrap(AccessibilityDelegateWrapper listener);
        AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host);
        boolean interceptEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event);
        boolean dispatchPopulateEvent(Object delegate, View host, AccessibilityEvent event);
        boolean performAction(Object delegate, View host, int action, Bundle args);
        void onPopulateEvent(Object delegate, View host, AccessibilityEvent event);
        void onInitializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info);
        void sendAccessibilityEvent(Object delegate, View host, int eventType);
        void sendEventUnchecked(Object delegate, View host, AccessibilityEvent event);
        void onInitializeEvent(Object delegate, View host, AccessibilityEvent event);

    }
}
