package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers the copies call under one name. Parcels: the tagged layout of the Play-services models, where
 * each field is a header (id in the low 16 bits, size in the high 16 bits, or 0xFFFF and the size in the next int)
 * and its value, and an object is a field with id 20293 around its fields. Maps: camera updates and the marker icon.
 */
public final class ParcelHelper {
	private static final int OBJECT_HEADER = 20293;

	/* Parcels: writing */

	private static void writeHeader(Parcel parcel, int id, int size) {
		parcel.writeInt(size << 16 | id);
	}

	/** Writes a field header with a size to fill in later; finishObjectHeader fills it in. */
	private static int beginField(Parcel parcel, int id) {
		parcel.writeInt(0xFFFF0000 | id);
		parcel.writeInt(0);
		return parcel.dataPosition();
	}

	public static int beginObjectHeader(Parcel parcel) {
		return beginField(parcel, OBJECT_HEADER);
	}

	public static void finishObjectHeader(Parcel parcel, int start) {
		int end = parcel.dataPosition();
		parcel.setDataPosition(start - 4);
		parcel.writeInt(end - start);
		parcel.setDataPosition(end);
	}

	public static void writeInt(Parcel parcel, int id, int value) {
		writeHeader(parcel, id, 4);
		parcel.writeInt(value);
	}

	public static void writeLong(Parcel parcel, int id, long value) {
		writeHeader(parcel, id, 8);
		parcel.writeLong(value);
	}

	public static void writeFloat(Parcel parcel, int id, float value) {
		writeHeader(parcel, id, 4);
		parcel.writeFloat(value);
	}

	public static void writeDouble(Parcel parcel, int id, double value) {
		writeHeader(parcel, id, 8);
		parcel.writeDouble(value);
	}

	public static void writeBoolean(Parcel parcel, int id, boolean value) {
		writeHeader(parcel, id, 4);
		parcel.writeInt(value ? 1 : 0);
	}

	/* A null value writes no field, so the reader keeps its default. */

	public static void writeIBinder(Parcel parcel, int id, IBinder value) {
		if (value != null) {
			int start = beginField(parcel, id);
			parcel.writeStrongBinder(value);
			finishObjectHeader(parcel, start);
		}
	}

	public static void writeByteArray(Parcel parcel, int id, byte[] value) {
		if (value != null) {
			int start = beginField(parcel, id);
			parcel.writeByteArray(value);
			finishObjectHeader(parcel, start);
		}
	}

	public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
		if (value != null) {
			int start = beginField(parcel, id);
			value.writeToParcel(parcel, flags);
			finishObjectHeader(parcel, start);
		}
	}

	public static <T extends Parcelable> void writeTypedList(Parcel parcel, int id, List<T> value) {
		if (value != null) {
			int start = beginField(parcel, id);
			parcel.writeTypedList(value);
			finishObjectHeader(parcel, start);
		}
	}

	public static void writeList(Parcel parcel, int id, List value) {
		if (value != null) {
			int start = beginField(parcel, id);
			parcel.writeList(value);
			finishObjectHeader(parcel, start);
		}
	}

	/* Parcels: reading */

	public static int readHeader(Parcel parcel) {
		return parcel.readInt();
	}

	public static int getFieldId(int header) {
		return header & 0xFFFF;
	}

	private static int readSize(Parcel parcel, int header) {
		return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
	}

	public static void skipUnknownField(Parcel parcel, int header) {
		int size = readSize(parcel, header);
		parcel.setDataPosition(parcel.dataPosition() + size);
	}

	/** Reads an object's header and returns the position where its fields end. */
	public static int validateObjectHeader(Parcel parcel) {
		int header = readHeader(parcel);
		int size = readSize(parcel, header);
		int start = parcel.dataPosition();
		if (getFieldId(header) != OBJECT_HEADER) {
			throw new ParcelReader.ParcelException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
		}
		int end = start + size;
		if (end < start || end > parcel.dataSize()) {
			throw new ParcelReader.ParcelException("Size read is invalid start=" + start + " end=" + end, parcel);
		}
		return end;
	}

	public static int readInt(Parcel parcel, int header) {
		readSize(parcel, header);
		return parcel.readInt();
	}

	public static long readLong(Parcel parcel, int header) {
		readSize(parcel, header);
		return parcel.readLong();
	}

	public static float readFloat(Parcel parcel, int header) {
		readSize(parcel, header);
		return parcel.readFloat();
	}

	public static double readDouble(Parcel parcel, int header) {
		readSize(parcel, header);
		return parcel.readDouble();
	}

	public static boolean readBoolean(Parcel parcel, int header) {
		return readInt(parcel, header) != 0;
	}

	public static byte[] readByteArray(Parcel parcel, int header) {
		int size = readSize(parcel, header), start = parcel.dataPosition();
		byte[] value = parcel.createByteArray();
		parcel.setDataPosition(start + size);
		return value;
	}

	public static IBinder readIBinder(Parcel parcel, int header) {
		int size = readSize(parcel, header), start = parcel.dataPosition();
		IBinder value = parcel.readStrongBinder();
		parcel.setDataPosition(start + size);
		return value;
	}

	public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
		int size = readSize(parcel, header), start = parcel.dataPosition();
		T value = creator.createFromParcel(parcel);
		parcel.setDataPosition(start + size);
		return value;
	}

	public static <T> ArrayList<T> createTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
		int size = readSize(parcel, header), start = parcel.dataPosition();
		ArrayList<T> value = parcel.createTypedArrayList(creator);
		parcel.setDataPosition(start + size);
		return value;
	}

	public static void readList(Parcel parcel, int header, List list, ClassLoader loader) {
		int size = readSize(parcel, header), start = parcel.dataPosition();
		parcel.readList(list, loader);
		parcel.setDataPosition(start + size);
	}

	/* Maps */

	/** Checks a wrapped value is there and gives it back. */
	public static <T> T unwrap(T value) {
		if (value == null) {
			throw new NullPointerException("null reference");
		}
		return value;
	}

	/** A camera update to the point, keeping the zoom. */
	public static CameraUpdate newLatLng(Coordinate point) {
		return new CameraUpdate(Wrapper.wrap(new Object[]{point, null}));
	}

	/** A camera update to the point at street zoom (15), for the first marker. */
	public static CameraUpdate newLatLngZoom(Coordinate point) {
		return new CameraUpdate(Wrapper.wrap(new Object[]{point, 15f}));
	}

	/** The default marker icon. */
	public static TypefaceHolder defaultIcon() {
		return new TypefaceHolder(Wrapper.wrap(null));
	}

	/* Date-time fields */

	public static void verifyValueBounds(DateTimeField field, int value, int lower, int upper) {
		if (value < lower || value > upper) {
			throw new IllegalFieldValueException(field.getType(), value, lower, upper);
		}
	}

	public static void checkRange(DateTimeField field, int value, int lower, int upper) {
		if (value < lower || value > upper) {
			throw new IllegalArgumentException("Value " + value + " must be in the range [" + lower + ',' + upper + ']');
		}
	}

	public static long safeAdd(long value, long add) {
		return Math.addExact(value, add);
	}

	/* Animation */

	/** Moves the view sideways, through a proxy on hosts without view properties. */
	public static void setOffsetX(android.view.View view, float offset) {
		if (ViewProxy.needsProxy) {
			ViewProxy.wrap(view).setTranslationX(offset);
		} else {
			view.setTranslationX(offset);
		}
	}
}
