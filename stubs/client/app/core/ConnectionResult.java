// Stand-in for Google Play services' ConnectionResult.
package app.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    public final int errorCode;
    public final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public void startResolution(Activity activity) throws IntentSender.SendIntentException {
        if (resolution != null) {
            // The request code is fixed at 0 here, whereas Play services takes it as an argument.
            activity.startIntentSenderForResult(resolution.getIntentSender(), 0, null, 0, 0, 0);
        }
    }
}
