// Stand-in for the Google Play services location engine (it lives in the Play services app): answers the newest
// last-known location over all of LocationManager's providers.
package app.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

public final class LocationHost extends Binder implements LocationServiceApi {
    private final Context context;

    public LocationHost(Context context) {
        this.context = context;
    }

    @Override
    public Location getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
