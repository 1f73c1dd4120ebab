// Stand-in for Google Play services' map-click listener bridge: the host reports a tap's coordinate.
package app.core;

public final class MapClickBridge {
    private final GeoMap.OnMapClickListener listener;

    public MapClickBridge(GeoMap map, GeoMap.OnMapClickListener listener) {
        this.listener = listener;
    }

    public void onMapClick(Coordinate point) {
        listener.onLatLngSelected(point);
    }
}
