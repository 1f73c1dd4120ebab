/*
 * Picks once, by platform version, how to switch motion-event splitting on a view group, and
 * exposes that through one static call. The Api18 and Api14 classes add nothing to Api11, so every
 * version from 11 up delegates to ViewGroupCompat.
 */
package app.core;

import android.support.v4.view.ViewGroupCompat;
import android.os.Build;
import android.view.ViewGroup;

public class ViewGroupHelper {
    /**
     * Set in the static initializer before any call can reach it, and never changed afterwards.
     */
    static ViewGroupHelperImpl impl;

    static {
        // The implementation is picked once, when the class loads. API 11 and up delegates to
        // ViewGroupCompat, and below 11 the call does nothing.
        if (Build.VERSION.SDK_INT >= 18) {
            impl = new ViewGroupHelperApi18();
        } else if (Build.VERSION.SDK_INT >= 14) {
            impl = new ViewGroupHelperApi14();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new ViewGroupHelperApi11();
        } else {
            impl = new ViewGroupHelperBase();
        }
    }

    static class ViewGroupHelperApi18 extends ViewGroupHelperApi14 {
    }

    static class ViewGroupHelperApi14 extends ViewGroupHelperApi11 {
    }

    static class ViewGroupHelperApi11 extends ViewGroupHelperBase {

        public void setSplittingEnabled(ViewGroup viewgroup, boolean flag) {
            ViewGroupCompat.setMotionEventSplittingEnabled(viewgroup, flag);
        }
    }

    static class ViewGroupHelperBase implements ViewGroupHelperImpl {

        /**
         * Below API 11 the request is ignored.
         */
        public void setSplittingEnabled(ViewGroup viewgroup, boolean flag) {
        }
    }

    interface ViewGroupHelperImpl {

        void setSplittingEnabled(ViewGroup viewgroup, boolean flag);
    }


    public static void setSplittingEnabled(ViewGroup viewgroup, boolean flag)
    {
        impl.setSplittingEnabled(viewgroup, flag);
    }
}
