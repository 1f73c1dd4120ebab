// Stand-in for Google Play services' UiSettings.
package app.core;

import android.os.RemoteException;

/**
 * Unlike UiSettings, which has setters such as setZoomControlsEnabled, this stub only holds its
 * delegate.
 */
public final class MapSettings {
    public final Delegate delegate;

    public MapSettings(Delegate delegate) {
        this.delegate = delegate;
    }

    public interface Delegate {
        void setZoomControlsEnabled(boolean enabled) throws RemoteException;

        void setMyLocationButtonEnabled(boolean enabled) throws RemoteException;
    }
}
