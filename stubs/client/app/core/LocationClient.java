// Stand-in for Google Play services' LocationClient: its client connects to a LocationHost in this process.
package app.core;

import android.content.Context;

/**
 * Unlike LocationClient, which itself offers connect() and getLastLocation(), this stub only
 * exposes its inner client and provider.
 */
public final class LocationClient {
    public final Client client;

    public LocationClient(Context context, Listeners.ConnectionCallbacks connectionCallbacks, Listeners.OnConnectionFailedListener failedListener) {
        client = new Client(context, connectionCallbacks, failedListener);
    }

    public static final class Client extends RemoteClient<LocationServiceApi> {
        public final LastLocationProvider locationService;

        Client(Context context, Listeners.ConnectionCallbacks connectionCallbacks, Listeners.OnConnectionFailedListener failedListener) {
            super(new LocationHost(context), connectionCallbacks, failedListener);
            locationService = new LastLocationProvider(context, new LocationService<LocationServiceApi>(this));
        }
    }
}
