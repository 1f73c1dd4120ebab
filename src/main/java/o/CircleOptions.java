/*
 * Holds a map circle's settings: center, radius, stroke width and color, fill color, z-index and
 * visibility, plus a version code. Writing to a parcel is delegated to CircleOptionsCreator. The
 * package-private constructor takes every field.
 */
package o;

import android.graphics.Color;
import android.os.Parcel;

import app.core.Coordinate;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class CircleOptions implements SafeParcelable {
	public final int versionCode;
	public Coordinate center;
	public double radius;
	public float strokeWidth;
	public int strokeColor;
	public int fillColor;
	public float zIndex;
	public boolean visible;
	/**
	 * A Parcelable type must expose a public static CREATOR, which the platform looks up to
	 * rebuild instances.
	 */
	public static final CircleOptionsCreator CREATOR;

	static {
		CREATOR = new CircleOptionsCreator();
	}

	@Override
	public final int describeContents() {
		// 0 means the parcel content holds no file descriptors.
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		CircleOptionsCreator.writeToParcel(this, out, flags);
	}

	/**
	 * Sets the same defaults as the other constructor, with versionCode always 1.
	 */
	public CircleOptions() {
		this.center = null;
		this.radius = 0;
		// The defaults are a black stroke of width 10, fill color 0, zero radius and z-index, and
		// visible.
		this.strokeWidth = 10.0F;
		this.strokeColor = Color.BLACK;
		this.fillColor = 0;
		this.zIndex = 0.0F;
		this.visible = true;
		versionCode = 1;
	}

	/**
	 * The defaults are assigned first and then overwritten by every argument.
	 */
	CircleOptions(int versionCode, Coordinate center, double radius, float strokeWidth, int strokeColor, int fillColor, float zIndex, boolean visible) {
		this.center = null;
		this.radius = 0;
		this.strokeWidth = 10.0F;
		this.strokeColor = Color.BLACK;
		this.fillColor = 0;
		this.zIndex = 0.0F;
		this.visible = true;
		this.versionCode = versionCode;
		this.center = center;
		this.radius = radius;
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
		this.fillColor = fillColor;
		this.zIndex = zIndex;
		this.visible = visible;
	}

}
