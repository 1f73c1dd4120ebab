// Stand-in for Google Play services' map-click listener bridge: the host reports a tap's coordinate.
package app.core;

public final class CameraListenerBridge {
    private final GeoMap.Listener listener;

    public CameraListenerBridge(GeoMap map, GeoMap.Listener listener) {
        this.listener = listener;
    }

    public void onMapClick(Coordinate point) {
        listener.onLatLngSelected(point);
    }
}
