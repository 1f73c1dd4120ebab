// Stand-in for the analytics SDK's activity tracker (not available here): takes the screens' start and stop
// calls; it records and sends nothing.
package app.core;

import android.app.Activity;

public class ActivityTracker {
    public void activityStarted(Activity activity) {
    }

    public void activityStopped(Activity activity) {
    }
}
