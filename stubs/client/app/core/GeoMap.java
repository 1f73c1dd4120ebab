// Stand-in for Google Play services' GoogleMap: the map object over the host's map delegate.
package app.core;

import android.content.Context;
import android.os.RemoteException;

public final class GeoMap {
    public final Delegate delegate;
    private MapSettings settings;

    public GeoMap(Delegate delegate) {
        this.delegate = delegate;
    }

    public final MapSettings getSettings() {
        try {
            if (settings == null) {
                settings = new MapSettings(delegate.getUiSettings());
            }
            return settings;
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        try {
            return new Marker(delegate.addMarker(options));
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }

    public interface Delegate {
        void setMyLocationEnabled(boolean enabled) throws RemoteException;

        void setOnMapClickListener(MapClickBridge listener) throws RemoteException;

        void setOnInfoWindowClickListener(InfoWindowClickBridge listener) throws RemoteException;

        void setOnMapLongClickListener(LongClickBridge listener) throws RemoteException;

        void moveCamera(ObjectWrapper update) throws RemoteException;

        Marker.Delegate addMarker(MarkerOptions options) throws RemoteException;

        MapSettings.Delegate getUiSettings() throws RemoteException;
    }

    /** A tap on the map. */
    public interface OnMapClickListener {
        void onLatLngSelected(Coordinate point);
    }

    /** A tap on a marker's info window. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** The long-click listener LocationFragment installs. No file tells what it did, so it does nothing. */
    public static class Helper {
        public Helper(Context context) {
        }

        public void onMapLongClick(Coordinate point) {
        }
    }
}
