// Stand-in for the push-notification set-up run after login (the cloud-messaging / Play-services check and
// registration, not available here): there is nothing to set up, so it does nothing.
package app.core;

import android.app.Activity;

public final class NotificationSetup {
    public static void init(Activity activity) {
    }
}
