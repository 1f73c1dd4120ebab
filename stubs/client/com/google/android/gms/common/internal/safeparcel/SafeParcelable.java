// Stand-in for Google Play services' SafeParcelable marker (the client library can't be had here).
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
