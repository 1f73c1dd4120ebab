// Stand-in for Google Play services' LocationRequest model (written and read by LocationRequestCreator).
package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class LocationRequest implements SafeParcelable {
    public static final LocationRequestCreator CREATOR = new LocationRequestCreator();
    final int versionCode, priority, numUpdates;
    final long interval, fastestInterval, expireAt;
    final boolean explicitFastestInterval;
    final float smallestDisplacement;

    /**
     * LocationRequest is built with create() and checked setters; this stub has only this
     * package-private constructor, storing values unchecked.
     */
    LocationRequest(int versionCode, int priority, long interval, long fastestInterval, boolean explicitFastestInterval,
                    long expireAt, int numUpdates, float smallestDisplacement) {
        this.versionCode = versionCode;
        this.priority = priority;
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.explicitFastestInterval = explicitFastestInterval;
        this.expireAt = expireAt;
        this.numUpdates = numUpdates;
        this.smallestDisplacement = smallestDisplacement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        LocationRequestCreator.writeToParcel(this, dest);
    }
}
