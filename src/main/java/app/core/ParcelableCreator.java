/*
 * Creates T instances from a Parcel using a given class loader.
 */
package app.core;

import android.os.Parcel;

public interface ParcelableCreator<T>
{
	T createFromParcel(Parcel source, ClassLoader loader);

	T[] newArray(int size);
}
