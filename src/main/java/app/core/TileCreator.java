/*
 * Reads and writes Tile values in a Parcel as a size-framed object of numbered fields, and serves
 * as the Parcelable creator for Tile. encode writes field ids 1 to 4 between beginObjectHeader and
 * finishObjectHeader. decode loops over fields until the end position taken from the header and
 * switches on each field id, so field order does not matter and unknown ids are skipped.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class TileCreator implements Parcelable.Creator {
    /**
     * Fields may arrive in any order: ids 1, 2 and 3 fill versionCode, width and height, and id 4
     * fills the data. Missing fields stay 0 or null.
     */
    public static Tile decode(Parcel parcel) {
        byte[] data = null;
        // Position where this object's fields stop, taken from its header.
        int end = ParcelHelper.validateObjectHeader(parcel);
        int height = 0;
        int width = 0;
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch (ParcelHelper.getFieldId(header)) {
                case 1:
                    versionCode = ParcelHelper.readInt(parcel, header);
                    break;
                case 2:
                    width = ParcelHelper.readInt(parcel, header);
                    break;
                case 3:
                    height = ParcelHelper.readInt(parcel, header);
                    break;
                case 4:
                    data = ParcelHelper.readByteArray(parcel, header);
                    break;
                default:
                    ParcelHelper.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Reading must stop exactly at the object's end; overshooting raises ParcelException.
        if (parcel.dataPosition() == end) {
            return new Tile(versionCode, width, height, data);
        }
        throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
    }

    static void encode(Tile tile, Parcel parcel) {
        // The returned start position must be handed back to finishObjectHeader once all fields
        // are written.
        int start = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, tile.versionCode);
        ParcelHelper.writeInt(parcel, 2, tile.width);
        ParcelHelper.writeInt(parcel, 3, tile.height);
        ParcelHelper.writeByteArray(parcel, 4, tile.data);
        ParcelHelper.finishObjectHeader(parcel, start);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return decode(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed as Tile[] so callers can store the array as Tile values.
        return new Tile[i];
    }
}
