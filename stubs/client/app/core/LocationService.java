// Stand-in for Google Play services' location service holder: the client the last-location store asks.
package app.core;

import android.os.IInterface;

public final class LocationService<T extends IInterface> {
    public final RemoteClient<T> connection;

    public LocationService(RemoteClient<T> connection) {
        this.connection = connection;
    }
}
