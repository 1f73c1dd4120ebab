// Stand-in for Google Play services' info-window-click listener bridge.
package app.core;

public final class InfoWindowClickBridge {
    private final GeoMap.OnInfoWindowClickListener listener;

    public InfoWindowClickBridge(GeoMap map, GeoMap.OnInfoWindowClickListener listener) {
        this.listener = listener;
    }

    public void onInfoWindowClick(Marker.Delegate marker) {
        listener.onInfoWindowClick(new Marker(marker));
    }
}
