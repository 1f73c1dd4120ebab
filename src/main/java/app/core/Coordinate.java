/*
 * Immutable latitude and longitude pair that Google Play services can parcel. It normalises both
 * values on construction and compares coordinates by their exact bit patterns.
 */
package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class Coordinate implements SafeParcelable {
    /**
     * Parcelable lookup field; writeToParcel hands the actual writing to CoordinateCreator.write.
     */
    public static final CoordinateCreator CREATOR = new CoordinateCreator();
    public final double latitude;
    public final double longitude;
    public final int versionCode;

    public Coordinate(double latitude, double longitude) {
        // The public constructor always records version 1.
        this(1, latitude, longitude);
    }

    Coordinate(int versionCode, double latitude, double longitude) {
        this.versionCode = versionCode;
        // wrap longitude into [-180, 180) and clamp latitude to [-90, 90]
        if (-180.0d <= longitude && longitude < 180.0d) {
            this.longitude = longitude;
        } else {
            // Shifting by 180 before the modulo maps the value into [-180, 180): 190 gives 10,
            // then 370 % 360 = 10, then -170; -190 gives -10 + 360 = 350, then 170.
            this.longitude = ((((longitude - 180.0d) % 360.0d) + 360.0d) % 360.0d) - 180.0d;
        }
        // Latitude is clamped, not wrapped, so 95 becomes 90 and -100 becomes -90.
        this.latitude = Math.max(-90.0d, Math.min(90.0d, latitude));
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinate)) {
            return false;
        }
        Coordinate coordinate = (Coordinate) o;
        // Bit-pattern comparison makes NaN equal to NaN and 0.0 differ from -0.0, consistent with
        // hashCode; versionCode plays no part.
        return Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(coordinate.latitude) && Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(coordinate.longitude);
    }

    @Override
    public final int hashCode() {
        long doubleToLongBits = Double.doubleToLongBits(this.latitude);
        int i = (((int) (doubleToLongBits ^ (doubleToLongBits >>> 32))) + 31) * 31;
        doubleToLongBits = Double.doubleToLongBits(this.longitude);
        return i + ((int) (doubleToLongBits ^ (doubleToLongBits >>> 32)));
    }

    @Override
    public final String toString() {
        return "lat/lng: (" + this.latitude + "," + this.longitude + ")";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        CoordinateCreator.write(this, parcel);
    }
}
