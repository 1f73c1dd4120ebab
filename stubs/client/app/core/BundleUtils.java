// Stand-in for Google Play services' bundle helper used by the map fragment's lifecycle tasks.
package app.core;

import android.os.Bundle;
import android.os.Parcelable;

public final class BundleUtils {
    public static void putParcelable(Bundle bundle, String key, Parcelable value) {
        bundle.putParcelable(key, value);
    }
}
