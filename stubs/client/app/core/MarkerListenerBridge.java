// Stand-in for Google Play services' info-window-click listener bridge.
package app.core;

public final class MarkerListenerBridge {
    private final GeoMap.MapListener listener;

    public MarkerListenerBridge(GeoMap map, GeoMap.MapListener listener) {
        this.listener = listener;
    }

    public void onInfoWindowClick(RemoteHandle.Delegate marker) {
        listener.onMarkerReady(new RemoteHandle(marker));
    }
}
