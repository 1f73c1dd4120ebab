// Stand-in for Google Play services' CircleOptionsCreator: fields 1..8 of the app's copy of CircleOptions in field
// order.
package o;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.Coordinate;
import app.core.ParcelHelper;
import app.core.ParcelReader;

public final class CircleOptionsCreator implements Parcelable.Creator<CircleOptions> {
    static void writeToParcel(CircleOptions circle, Parcel parcel, int flags) {
        int start = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, circle.versionCode);
        ParcelHelper.writeParcelable(parcel, 2, circle.center, flags);
        ParcelHelper.writeDouble(parcel, 3, circle.radius);
        ParcelHelper.writeFloat(parcel, 4, circle.strokeWidth);
        ParcelHelper.writeInt(parcel, 5, circle.strokeColor);
        ParcelHelper.writeInt(parcel, 6, circle.fillColor);
        ParcelHelper.writeFloat(parcel, 7, circle.zIndex);
        ParcelHelper.writeBoolean(parcel, 8, circle.visible);
        ParcelHelper.finishObjectHeader(parcel, start);
    }

    @Override
    public CircleOptions createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        int versionCode = 0, strokeColor = 0, fillColor = 0;
        Coordinate center = null;
        double radius = 0;
        float strokeWidth = 0, zIndex = 0;
        boolean visible = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch (ParcelHelper.getFieldId(header)) {
                case 1: versionCode = ParcelHelper.readInt(parcel, header); break;
                case 2: center = ParcelHelper.readParcelable(parcel, header, Coordinate.CREATOR); break;
                case 3: radius = ParcelHelper.readDouble(parcel, header); break;
                case 4: strokeWidth = ParcelHelper.readFloat(parcel, header); break;
                case 5: strokeColor = ParcelHelper.readInt(parcel, header); break;
                case 6: fillColor = ParcelHelper.readInt(parcel, header); break;
                case 7: zIndex = ParcelHelper.readFloat(parcel, header); break;
                case 8: visible = ParcelHelper.readBoolean(parcel, header); break;
                default: ParcelHelper.skipUnknownField(parcel, header);
            }
        }
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
        }
        return new CircleOptions(versionCode, center, radius, strokeWidth, strokeColor, fillColor, zIndex, visible);
    }

    @Override
    public CircleOptions[] newArray(int size) {
        return new CircleOptions[size];
    }
}
