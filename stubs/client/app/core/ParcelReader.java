// Stand-in for Google Play services' SafeParcelReader: holds its parse error (the reading itself is in ParcelHelper).
package app.core;

import android.os.Parcel;

public final class ParcelReader {
    public static class ParcelException extends RuntimeException {
        public ParcelException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }
}
