// Stand-in for Google Play services' GoogleMapOptions: no option is read, so it carries none.
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class MapOptions implements Parcelable {
    public static final Creator<MapOptions> CREATOR = new Creator<MapOptions>() {
        @Override
        public MapOptions createFromParcel(Parcel source) {
            return new MapOptions();
        }

        @Override
        public MapOptions[] newArray(int size) {
            return new MapOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
