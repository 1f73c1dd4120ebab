// Stand-in for Google Play services' VisibleRegion model (written and read by VisibleRegionCreator).
package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class VisibleRegion implements SafeParcelable {
    public static final VisibleRegionCreator CREATOR = new VisibleRegionCreator();
    public final int versionCode;
    public final Coordinate nearLeft, nearRight, farLeft, farRight;
    public final LatLngBounds latLngBounds;

    /**
     * Unlike VisibleRegion, this stub has no public constructor and no equals or hashCode.
     */
    VisibleRegion(int versionCode, Coordinate nearLeft, Coordinate nearRight, Coordinate farLeft, Coordinate farRight,
                  LatLngBounds latLngBounds) {
        this.versionCode = versionCode;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        VisibleRegionCreator.writeToParcel(this, dest, flags);
    }
}
