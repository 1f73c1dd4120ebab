// Stand-in for Google Play services' map-long-click listener bridge.
package app.core;

public final class LongClickBridge {
    private final GeoMap.Helper listener;

    public LongClickBridge(GeoMap map, GeoMap.Helper listener) {
        this.listener = listener;
    }

    public void onMapLongClick(Coordinate point) {
        listener.onMapLongClick(point);
    }
}
