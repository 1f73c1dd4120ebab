package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayloadCreator implements Parcelable.Creator {
    /**
     * Fields may arrive in any order: ids 1, 2 and 3 fill first, second and third, and id 4 fills
     * the payload. Missing fields stay 0 or null.
     */
    public static ParcelPayload decode(Parcel parcel) {
        byte[] bArr = null;
        int end = ParcelHelper.validateObjectHeader(parcel);
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelHelper.readHeader(parcel);
            switch (ParcelHelper.getFieldId(header)) {
                case 1:
                    i3 = ParcelHelper.readInt(parcel, header);
                    break;
                case 2:
                    i2 = ParcelHelper.readInt(parcel, header);
                    break;
                case 3:
                    i = ParcelHelper.readInt(parcel, header);
                    break;
                case 4:
                    bArr = ParcelHelper.readByteArray(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped, so unrecognised fields do not break decoding.
                    ParcelHelper.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Reading must stop exactly at the object's end; overshooting raises ParcelException.
        if (parcel.dataPosition() == end) {
            return new ParcelPayload(i3, i2, i, bArr);
        }
        throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
    }

    static void encode(ParcelPayload parcelPayload, Parcel parcel) {
        int start = ParcelHelper.beginObjectHeader(parcel);
        // The ids written here must match the ids decode switches on.
        ParcelHelper.writeInt(parcel, 1, parcelPayload.first);
        ParcelHelper.writeInt(parcel, 2, parcelPayload.second);
        ParcelHelper.writeInt(parcel, 3, parcelPayload.third);
        ParcelHelper.writeByteArray(parcel, 4, parcelPayload.payload);
        ParcelHelper.finishObjectHeader(parcel, start);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return decode(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelPayload[i];
    }
}
