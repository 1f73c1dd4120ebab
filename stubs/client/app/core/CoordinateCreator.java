// Stand-in for Google Play services' LatLngCreator: Coordinate as tagged parcel fields 1 version, 2 lat, 3 lng.
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes a Coordinate as a headered object with version, latitude and longitude under field ids 1
 * to 3. Reading walks the fields until the header's end, leaving any absent field at 0 and passing
 * other ids to skipUnknownField. It throws if the read position does not stop exactly at that end.
 */
public final class CoordinateCreator implements Parcelable.Creator<Coordinate> {
    static void write(Coordinate coordinate, Parcel parcel) {
        int start = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, coordinate.versionCode);
        ParcelHelper.writeDouble(parcel, 2, coordinate.latitude);
        ParcelHelper.writeDouble(parcel, 3, coordinate.longitude);
        ParcelHelper.finishObjectHeader(parcel, start);
    }

    public static Coordinate readCoordinate(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        int versionCode = 0;
        double latitude = 0, longitude = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch (ParcelHelper.getFieldId(header)) {
                case 1:
                    versionCode = ParcelHelper.readInt(parcel, header);
                    break;
                case 2:
                    latitude = ParcelHelper.readDouble(parcel, header);
                    break;
                case 3:
                    longitude = ParcelHelper.readDouble(parcel, header);
                    break;
                default:
                    ParcelHelper.skipUnknownField(parcel, header);
            }
        }
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
        }
        return new Coordinate(versionCode, latitude, longitude);
    }

    @Override
    public Coordinate createFromParcel(Parcel source) {
        return readCoordinate(source);
    }

    @Override
    public Coordinate[] newArray(int size) {
        return new Coordinate[size];
    }
}
