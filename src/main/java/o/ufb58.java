package o;

import android.os.Parcel;

import app.core.Coordinate;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class ufb58 implements SafeParcelable {
	public final int ˊ;
	public Coordinate ˋ;
	public double ˎ;
	public float ˏ;
	public int ᐝ;
	public int ʻ;
	public float ʼ;
	public boolean ʽ;
	public static final ufe92 CREATOR;

	static {
		CREATOR = new ufe92();
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		ufe92.ˊ(this, out, flags);
	}

	/**
	 * Sets the same defaults as the other constructor, with ˊ always 1.
	 */
	public ufb58() {
		this.ˋ = null;
		this.ˎ = 0;
		this.ˏ = 10.0F;
		this.ᐝ = -16777216;
		this.ʻ = 0;
		this.ʼ = 0.0F;
		this.ʽ = true;
		ˊ = 1;
	}

	/**
	 * The defaults are assigned first and then overwritten by every argument.
	 */
	ufb58(int version, Coordinate point, double doubleValue, float floatValue, int color, int secondColor, float secondFloatValue, boolean enabled) {
		this.ˋ = null;
		this.ˎ = 0;
		this.ˏ = 10.0F;
		this.ᐝ = -16777216;
		this.ʻ = 0;
		this.ʼ = 0.0F;
		this.ʽ = true;
		this.ˊ = version;
		this.ˋ = point;
		this.ˎ = doubleValue;
		this.ˏ = floatValue;
		this.ᐝ = color;
		this.ʻ = secondColor;
		this.ʼ = secondFloatValue;
		this.ʽ = enabled;
	}

}
