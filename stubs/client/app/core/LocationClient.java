// Stand-in for Google Play services' LocationClient: its client connects to a LocationHost in this process.
package app.core;

import android.content.Context;

public final class LocationClient {
    public final Client client;

    public LocationClient(Context context, Listeners.StateListener stateListener, Listeners.OnEventListener eventListener) {
        client = new Client(context, stateListener, eventListener);
    }

    public static final class Client extends RemoteClient<LocationServiceApi> {
        public final LastLocationProvider locationService;

        Client(Context context, Listeners.StateListener stateListener, Listeners.OnEventListener eventListener) {
            super(new LocationHost(context), stateListener, eventListener);
            locationService = new LastLocationProvider(context, new LocationService<LocationServiceApi>(this));
        }
    }
}
