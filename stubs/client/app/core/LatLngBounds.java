// Stand-in for Google Play services' LatLngBounds model: two corners.
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {
    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel source) {
            return new LatLngBounds(CoordinateCreator.readCoordinate(source), CoordinateCreator.readCoordinate(source));
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };
    public final Coordinate southwest, northeast;

    /**
     * Unlike LatLngBounds, which throws IllegalArgumentException when the northeast corner lies
     * south of the southwest one, this stub accepts any pair of corners.
     */
    public LatLngBounds(Coordinate southwest, Coordinate northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        southwest.writeToParcel(dest, flags);
        northeast.writeToParcel(dest, flags);
    }
}
