/*
 * Writes and reads LocationRequest in ParcelHelper's tagged parcel layout. writeToParcel puts
 * eight fields inside an object header, and finishObjectHeader fills in that header's size once
 * all the fields are written. readFromParcel reads the header to find where the object ends, then
 * reads field headers up to that point, starting each value from a default. The Parcelable.Creator
 * methods call readFromParcel or size a LocationRequest array.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Serializes LocationRequest as tagged fields, so the reader matches fields by id and field order
 * does not matter.
 */
public final class LocationRequestCreator
  implements Parcelable.Creator
{
  static void writeToParcel(LocationRequest params, Parcel parcel)
  {
    // start is the position just after the size placeholder. finishObjectHeader writes end minus
    // start at start minus 4, so every field write must fall between this call and that one.
    int start = ParcelHelper.beginObjectHeader(parcel);
    ParcelHelper.writeInt(parcel, 1, params.priority);
    // The version code goes second under id 1000, which is fine because the reader matches fields
    // by id.
    ParcelHelper.writeInt(parcel, 1000, params.versionCode);
    ParcelHelper.writeLong(parcel, 2, params.interval);
    ParcelHelper.writeLong(parcel, 3, params.fastestInterval);
    ParcelHelper.writeBoolean(parcel, 4, params.explicitFastestInterval);
    ParcelHelper.writeLong(parcel, 5, params.expireAt);
    ParcelHelper.writeInt(parcel, 6, params.numUpdates);
    ParcelHelper.writeFloat(parcel, 7, params.smallestDisplacement);
    ParcelHelper.finishObjectHeader(parcel, start);
  }
  
  public static LocationRequest readFromParcel(Parcel parcel)
  {
    int end = ParcelHelper.validateObjectHeader(parcel);
    // These values apply when a field is absent. Priority defaults to 102, and expireAt and
    // numUpdates default to their type's largest value.
    int versionCode = 0;
    int priority = 102;
    long interval = 3600000L;
    long fastestInterval = 600000L;
    boolean explicitFastestInterval = false;
    long expireAt = Long.MAX_VALUE;
    int numUpdates = Integer.MAX_VALUE;
    float smallestDisplacement = 0.0F;
    while (parcel.dataPosition() < end)
    {
      // The low 16 bits of the header give the field id, and each read helper then uses the header
      // to read or skip the size.
      int header = ParcelHelper.readHeader(parcel);
      switch (ParcelHelper.getFieldId(header))
      {
      case 1: 
        priority = ParcelHelper.readInt(parcel, header);
        break;
      case 2: 
        interval = ParcelHelper.readLong(parcel, header);
        break;
      case 3: 
        fastestInterval = ParcelHelper.readLong(parcel, header);
        break;
      case 4: 
        explicitFastestInterval = ParcelHelper.readBoolean(parcel, header);
        break;
      case 5: 
        expireAt = ParcelHelper.readLong(parcel, header);
        break;
      case 6: 
        numUpdates = ParcelHelper.readInt(parcel, header);
        break;
      case 7: 
        smallestDisplacement = ParcelHelper.readFloat(parcel, header);
        break;
      case 1000: 
        versionCode = ParcelHelper.readInt(parcel, header);
        break;
      default: 
        // Skipping advances the position by the field's own size, so fields with unknown ids are
        // passed over without being read.
        ParcelHelper.skipUnknownField(parcel, header);
      }
    }
    // A field whose size runs past end leaves the position beyond it, and this check rejects that.
    if (parcel.dataPosition() != end) {
      throw new ParcelReader.ParcelException("Overread allowed size end=".concat(String.valueOf(end)), parcel);
    }
    return new LocationRequest(versionCode, priority, interval, fastestInterval, explicitFastestInterval, expireAt, numUpdates, smallestDisplacement);
  }
  
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return readFromParcel(parcel);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new LocationRequest[size];
  }
}
