package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * A map tile: version code, width, height and image data, written by TileCreator.encode and
 * rebuilt through CREATOR.
 */
public final class Tile implements SafeParcelable {
    public static final TileCreator CREATOR = new TileCreator();
    public final int versionCode;
    public final int width;
    public final int height;
    public final byte[] data;

    Tile(int versionCode, int width, int height, byte[] data) {
        this.versionCode = versionCode;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        TileCreator.encode(this, parcel);
    }
}
