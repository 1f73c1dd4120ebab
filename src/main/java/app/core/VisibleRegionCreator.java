/*
 * Reads and writes VisibleRegion as a sized object of tagged fields. Field ids 1 to 6 carry the
 * version code, four corner Coordinates and a LatLngBounds. writeToParcel writes them in id order,
 * while readFromParcel accepts any order, skips unknown ids, and checks that it stopped exactly at
 * the object's end.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class VisibleRegionCreator implements Parcelable.Creator<VisibleRegion> {

    public static VisibleRegion readFromParcel(Parcel p) {
        int versionCode = 0;
        Coordinate nearLeft = null;
        Coordinate nearRight = null;
        Coordinate farLeft = null;
        Coordinate farRight = null;
        LatLngBounds latLngBounds = null;
        // Returns the parcel position where this object's data ends; the loop reads fields only up
        // to it.
        int end = ParcelHelper.validateObjectHeader(p);
        // A field that is never seen keeps its default, 0 or null, so older or partial data still
        // builds a VisibleRegion.
        while (p.dataPosition() < end) {
            int header = ParcelHelper.readHeader(p);
            switch (ParcelHelper.getFieldId(header)) {
                case 1:
                    versionCode = ParcelHelper.readInt(p, header);
                    break;
                case 2:
                    nearLeft = ParcelHelper.readParcelable(p, header, Coordinate.CREATOR);
                    break;
                case 3:
                    nearRight = ParcelHelper.readParcelable(p, header, Coordinate.CREATOR);
                    break;
                case 4:
                    farLeft = ParcelHelper.readParcelable(p, header, Coordinate.CREATOR);
                    break;
                case 5:
                    farRight = ParcelHelper.readParcelable(p, header, Coordinate.CREATOR);
                    break;
                case 6:
                    latLngBounds = ParcelHelper.readParcelable(p, header, LatLngBounds.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by their own size, which lets the reader handle data
                    // that has extra fields.
                    ParcelHelper.skipUnknownField(p, header);
                    break;
            }
        }
        // A position past end means the last field ran over the declared size, and that case
        // throws instead of returning.
        if (p.dataPosition() == end) {
            return new VisibleRegion(versionCode, nearLeft, nearRight, farLeft, farRight, latLngBounds);
        }
        throw new ParcelReader.ParcelException("Overread allowed size end=" + end, p);
    }

    static void writeToParcel(VisibleRegion obj, Parcel dest, int flags) {
        // The field ids written here must match the cases in readFromParcel. finishObjectHeader fills in
        // the size reserved at start.
        int start = ParcelHelper.beginObjectHeader(dest);
        ParcelHelper.writeInt(dest, 1, obj.versionCode);
        ParcelHelper.writeParcelable(dest, 2, obj.nearLeft, flags);
        ParcelHelper.writeParcelable(dest, 3, obj.nearRight, flags);
        ParcelHelper.writeParcelable(dest, 4, obj.farLeft, flags);
        ParcelHelper.writeParcelable(dest, 5, obj.farRight, flags);
        ParcelHelper.writeParcelable(dest, 6, obj.latLngBounds, flags);
        ParcelHelper.finishObjectHeader(dest, start);
    }

    @Override
    public VisibleRegion createFromParcel(Parcel in) {
        return readFromParcel(in);
    }

    @Override
    public VisibleRegion[] newArray(int size) {
        return new VisibleRegion[size];
    }
}
