/*
 * Writes OverlayOptions into a Parcel and reads them back. writeToParcel tags fields 1 to 4, and
 * fromParcel matches the same ids, so both sides must keep the numbering in step.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class OverlayOptionsCreator implements Parcelable.Creator {
    public OverlayOptionsCreator() {
    }

    static void writeToParcel(OverlayOptions target, Parcel parcel) {
        // Fields are written between beginObjectHeader and finishObjectHeader, in the order
        // version, delegate binder, visible, zIndex.
        int headerStart = ParcelHelper.beginObjectHeader(parcel);
        ParcelHelper.writeInt(parcel, 1, target.versionCode);
        // A missing delegate is written as a null binder, which fromParcel passes back to the
        // constructor as null.
        ParcelHelper.writeIBinder(parcel, 2, target.delegate == null ? null : target.delegate.asBinder());
        ParcelHelper.writeBoolean(parcel, 3, target.visible);
        ParcelHelper.writeFloat(parcel, 4, target.zIndex);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public static OverlayOptions fromParcel(Parcel parcel) {
        // Defaults for fields absent from the parcel are version 0, no binder, not visible and
        // zIndex 0. The visibility default differs from the public constructor's true.
        boolean visible = false;
        IBinder binder = null;
        int end = ParcelHelper.validateObjectHeader(parcel);
        int versionCode = 0;
        float zIndex = 0.0F;

        while(parcel.dataPosition() < end) {
            int pos = ParcelHelper.readHeader(parcel);
            switch(ParcelHelper.getFieldId(pos)) {
                case 1:
                    versionCode = ParcelHelper.readInt(parcel, pos);
                    break;
                case 2:
                    binder = ParcelHelper.readIBinder(parcel, pos);
                    break;
                case 3:
                    visible = ParcelHelper.readBoolean(parcel, pos);
                    break;
                case 4:
                    zIndex = ParcelHelper.readFloat(parcel, pos);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel with extra fields still reads.
                    ParcelHelper.skipUnknownField(parcel, pos);
            }
        }

        // Reading must stop exactly at the header's end; a position past it raises
        // ParcelException.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelException("Overread allowed size end=" + end, parcel);
        } else {
            return new OverlayOptions(versionCode, binder, visible, zIndex);
        }
    }

    @Override
    public final OverlayOptions[] newArray(int size) {
        return new OverlayOptions[size];
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        return fromParcel(source);
    }
}
