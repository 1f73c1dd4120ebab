package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Serializes ConfigParams as tagged fields, so the reader matches fields by id and field order
 * does not matter.
 */
public final class ConfigCreator
  implements Parcelable.Creator
{
  static void writeToParcel(ConfigParams params, Parcel parcel)
  {
    int start = ParcelHelper.beginObjectHeader(parcel);
    ParcelHelper.writeInt(parcel, 1, params.version);
    // Id 1000 is written second but is read by id like the others.
    ParcelHelper.writeInt(parcel, 1000, params.flags);
    ParcelHelper.writeLong(parcel, 2, params.timeout);
    ParcelHelper.writeLong(parcel, 3, params.interval);
    ParcelHelper.writeBoolean(parcel, 4, params.enabled);
    ParcelHelper.writeLong(parcel, 5, params.maxAge);
    ParcelHelper.writeInt(parcel, 6, params.limit);
    ParcelHelper.writeFloat(parcel, 7, params.scale);
    ParcelHelper.finishObjectHeader(parcel, start);
  }
  
  public static ConfigParams readFromParcel(Parcel parcel)
  {
    int end = ParcelHelper.validateObjectHeader(parcel);
    // These values apply when a field is absent. Version defaults to 102, and maxAge and limit
    // default to their type's largest value.
    int flags = 0;
    int version = 102;
    long timeout = 3600000L;
    long interval = 600000L;
    boolean enabled = false;
    long maxAge = 9223372036854775807L;
    int limit = Integer.MAX_VALUE;
    float scale = 0.0F;
    while (parcel.dataPosition() < end)
    {
      int header = ParcelHelper.readHeader(parcel);
      switch (ParcelHelper.getFieldId(header))
      {
      case 1: 
        version = ParcelHelper.readInt(parcel, header);
        break;
      case 2: 
        timeout = ParcelHelper.readLong(parcel, header);
        break;
      case 3: 
        interval = ParcelHelper.readLong(parcel, header);
        break;
      case 4: 
        enabled = ParcelHelper.readBoolean(parcel, header);
        break;
      case 5: 
        maxAge = ParcelHelper.readLong(parcel, header);
        break;
      case 6: 
        limit = ParcelHelper.readInt(parcel, header);
        break;
      case 7: 
        scale = ParcelHelper.readFloat(parcel, header);
        break;
      case 1000: 
        flags = ParcelHelper.readInt(parcel, header);
        break;
      default: 
        // Unknown ids are skipped, so data written with extra fields still reads.
        ParcelHelper.skipUnknownField(parcel, header);
      }
    }
    // Reading must stop exactly at the header's end offset. Anything else means a field ran past
    // it.
    if (parcel.dataPosition() != end) {
      throw new ParcelReader.ParcelException("Overread allowed size end=".concat(String.valueOf(end)), parcel);
    }
    return new ConfigParams(flags, version, timeout, interval, enabled, maxAge, limit, scale);
  }
  
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return readFromParcel(parcel);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    // Required by Parcelable.Creator to build typed arrays.
    return new ConfigParams[size];
  }
}
