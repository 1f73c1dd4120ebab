// Stand-in for Google Play services' MarkerOptions.
package app.core;

public final class MarkerOptions {
    public Coordinate position;
    public TypefaceHolder icon;
}
