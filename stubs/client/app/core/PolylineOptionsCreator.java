// Stand-in for Google Play services' PolylineOptionsCreator: fields 1 version, 2 points, 3 width, 4 color,
// 5 zIndex, 6 geodesic, 7 visible.
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class PolylineOptionsCreator implements Parcelable.Creator<PolylineOptions> {
    static void writePolylineOptions(PolylineOptions options, Parcel parcel) {
        int start = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, options.versionCode);
        ParcelHelper.writeTypedList(parcel, 2, options.points);
        ParcelHelper.writeFloat(parcel, 3, options.width);
        ParcelHelper.writeInt(parcel, 4, options.color);
        ParcelHelper.writeFloat(parcel, 5, options.zIndex);
        ParcelHelper.writeBoolean(parcel, 6, options.geodesic);
        ParcelHelper.writeBoolean(parcel, 7, options.visible);
        ParcelHelper.finishObjectHeader(parcel, start);
    }

    @Override
    public PolylineOptions createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        int versionCode = 0, color = 0;
        ArrayList<Coordinate> points = null;
        float width = 0, zIndex = 0;
        boolean geodesic = false, visible = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch (ParcelHelper.getFieldId(header)) {
                case 1: versionCode = ParcelHelper.readInt(parcel, header); break;
                case 2: points = ParcelHelper.createTypedList(parcel, header, Coordinate.CREATOR); break;
                case 3: width = ParcelHelper.readFloat(parcel, header); break;
                case 4: color = ParcelHelper.readInt(parcel, header); break;
                case 5: zIndex = ParcelHelper.readFloat(parcel, header); break;
                case 6: geodesic = ParcelHelper.readBoolean(parcel, header); break;
                case 7: visible = ParcelHelper.readBoolean(parcel, header); break;
                default: ParcelHelper.skipUnknownField(parcel, header);
            }
        }
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
        }
        return new PolylineOptions(versionCode, points, width, color, zIndex, geodesic, visible);
    }

    @Override
    public PolylineOptions[] newArray(int size) {
        return new PolylineOptions[size];
    }
}
