// Stand-in for Google Play services' LocationRequest model (written and read by ConfigCreator).
package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class ConfigParams implements SafeParcelable {
    public static final ConfigCreator CREATOR = new ConfigCreator();
    final int flags, version, limit;
    final long timeout, interval, maxAge;
    final boolean enabled;
    final float scale;

    ConfigParams(int flags, int version, long timeout, long interval, boolean enabled, long maxAge, int limit, float scale) {
        this.flags = flags;
        this.version = version;
        this.timeout = timeout;
        this.interval = interval;
        this.enabled = enabled;
        this.maxAge = maxAge;
        this.limit = limit;
        this.scale = scale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ConfigCreator.writeToParcel(this, dest);
    }
}
