// Stand-in for Google Play services' CircleOptionsCreator (the app's copy of CircleOptions is ufb58): fields 1..8
// in field order.
package o;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.Coordinate;
import app.core.ParcelHelper;
import app.core.ParcelReader;

public final class ufe92 implements Parcelable.Creator<ufb58> {
    static void ˊ(ufb58 circle, Parcel parcel, int flags) {
        int start = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, circle.ˊ);
        ParcelHelper.writeParcelable(parcel, 2, circle.ˋ, flags);
        ParcelHelper.writeDouble(parcel, 3, circle.ˎ);
        ParcelHelper.writeFloat(parcel, 4, circle.ˏ);
        ParcelHelper.writeInt(parcel, 5, circle.ᐝ);
        ParcelHelper.writeInt(parcel, 6, circle.ʻ);
        ParcelHelper.writeFloat(parcel, 7, circle.ʼ);
        ParcelHelper.writeBoolean(parcel, 8, circle.ʽ);
        ParcelHelper.finishObjectHeader(parcel, start);
    }

    @Override
    public ufb58 createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        int version = 0, color = 0, secondColor = 0;
        Coordinate point = null;
        double doubleValue = 0;
        float floatValue = 0, secondFloatValue = 0;
        boolean enabled = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch (ParcelHelper.getFieldId(header)) {
                case 1: version = ParcelHelper.readInt(parcel, header); break;
                case 2: point = ParcelHelper.readParcelable(parcel, header, Coordinate.CREATOR); break;
                case 3: doubleValue = ParcelHelper.readDouble(parcel, header); break;
                case 4: floatValue = ParcelHelper.readFloat(parcel, header); break;
                case 5: color = ParcelHelper.readInt(parcel, header); break;
                case 6: secondColor = ParcelHelper.readInt(parcel, header); break;
                case 7: secondFloatValue = ParcelHelper.readFloat(parcel, header); break;
                case 8: enabled = ParcelHelper.readBoolean(parcel, header); break;
                default: ParcelHelper.skipUnknownField(parcel, header);
            }
        }
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
        }
        return new ufb58(version, point, doubleValue, floatValue, color, secondColor, secondFloatValue, enabled);
    }

    @Override
    public ufb58[] newArray(int size) {
        return new ufb58[size];
    }
}
