/*
 * Converts polygon settings to and from a Parcel. writePolygonOptions writes nine numbered fields
 * between a begin and finish header call, and readPolygonOptions loops over field headers until
 * the end position the object header gives, then builds a PolygonOptions from the collected
 * values. createFromParcel delegates to the reader, so the ids used on both sides must match.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads and writes PolygonOptions as a tagged parcel. Each field carries its id, so the reader
 * takes fields in any order and skips ids it does not know.
 */
public final class PolygonOptionsCreator implements Parcelable.Creator {

    /**
     * The position returned by beginObjectHeader must be handed back to finishObjectHeader after
     * the last field, or the object is not closed and the reader cannot find its end.
     */
    static void writePolygonOptions(PolygonOptions polygon, Parcel parcel) {
        int headerPosition = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, polygon.versionCode);
        ParcelHelper.writeTypedList(parcel, 2, polygon.points);
        ParcelHelper.writeList(parcel, 3, polygon.holes);
        ParcelHelper.writeFloat(parcel, 4, polygon.strokeWidth);
        ParcelHelper.writeInt(parcel, 5, polygon.strokeColor);
        ParcelHelper.writeInt(parcel, 6, polygon.fillColor);
        ParcelHelper.writeFloat(parcel, 7, polygon.zIndex);
        ParcelHelper.writeBoolean(parcel, 8, polygon.geodesic);
        ParcelHelper.writeBoolean(parcel, 9, polygon.visible);
        ParcelHelper.finishObjectHeader(parcel, headerPosition);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {return readPolygonOptions(parcel);}
    @Override
    public final Object[] newArray(int size) { return new PolygonOptions[size];}

    public final PolygonOptions readPolygonOptions(Parcel parcel) {
        int versionCode = 0;
        // The end offset returned here bounds the field loop below and is checked again after it.
        int end = ParcelHelper.validateObjectHeader(parcel);
        // points stays null if field 2 never arrives, but holes starts as an empty list because
        // readList fills a list it is given rather than returning a new one.
        ArrayList points = null;
        ArrayList holes = new ArrayList();
        float strokeWidth = 0.0F;
        int strokeColor = 0;
        int fillColor = 0;
        float zIndex = 0.0F;
        boolean geodesic = false;
        // These defaults apply to any field missing from the parcel, so a parcel without field 9
        // yields visible == false.
        boolean visible = false;

        while(parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch(ParcelHelper.getFieldId(header)) {
                case 1:
                    versionCode = ParcelHelper.readInt(parcel, header);
                    break;
                case 2:
                    points = ParcelHelper.createTypedList(parcel, header, Coordinate.CREATOR);
                    break;
                case 3:
                    // The creator's own class loader is used to rebuild the elements of the holes
                    // list.
                    ParcelHelper.readList(parcel, header, holes, this.getClass().getClassLoader());
                    break;
                case 4:
                    strokeWidth = ParcelHelper.readFloat(parcel, header);
                    break;
                case 5:
                    strokeColor = ParcelHelper.readInt(parcel, header);
                    break;
                case 6:
                    fillColor = ParcelHelper.readInt(parcel, header);
                    break;
                case 7:
                    zIndex = ParcelHelper.readFloat(parcel, header);
                    break;
                case 8:
                    geodesic = ParcelHelper.readBoolean(parcel, header);
                    break;
                case 9:
                    visible = ParcelHelper.readBoolean(parcel, header);
                    break;
                default:
                    ParcelHelper.skipUnknownField(parcel, header);
            }
        }

        // A field read that runs past the object's end leaves the position beyond end, which is
        // reported as an error instead of building a polygon from misaligned data.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
        } else {
            return new PolygonOptions(versionCode, points, holes, strokeWidth, strokeColor, fillColor, zIndex, geodesic, visible);
        }
    }
}
