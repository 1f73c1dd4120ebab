package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Three ints and a byte array, written by PayloadCreator.encode and rebuilt through CREATOR.
 */
public final class ParcelPayload implements SafeParcelable {
    public static final PayloadCreator CREATOR = new PayloadCreator();
    public final int first;
    public final int second;
    public final int third;
    public final byte[] payload;

    ParcelPayload(int i, int i2, int i3, byte[] bArr) {
        this.first = i;
        this.second = i2;
        this.third = i3;
        this.payload = bArr;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        PayloadCreator.encode(this, parcel);
    }
}
