// Stand-in for Google Play services' CameraUpdate: a wrapped {Coordinate target, Float zoom or null} for the map host.
package app.core;

public final class CameraUpdate {
    public final ObjectWrapper delegate;

    public CameraUpdate(ObjectWrapper delegate) {
        this.delegate = delegate;
    }
}
