// Stand-in for Google Play services' error-resolution intents (the fix button of the "Play services unavailable"
// panel): the store page for a missing or old Play services app, its settings page when it is disabled.
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class GooglePlayServicesUtil {
    public static Intent getErrorResolutionIntent(int errorCode) {
        switch (errorCode) {
            case 1:
            case 2:
                return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
            case 3:
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.gms"));
            default:
                return null;
        }
    }
}
