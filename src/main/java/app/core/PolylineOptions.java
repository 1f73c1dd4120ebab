/*
 * Holds the drawing settings of a polyline: points, width, color, z-index, geodesic and visible
 * flags. It is written to a Parcel through PolylineOptionsCreator.
 */
package app.core;

import android.graphics.Color;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;

public final class PolylineOptions implements SafeParcelable {
    public static final PolylineOptionsCreator CREATOR = new PolylineOptionsCreator();
    public int color = Color.BLACK;
    public boolean geodesic = false;
    public final ArrayList points;
    public float width = 10.0F;
    public float zIndex = 0.0F;
    public final int versionCode;
    public boolean visible = true;

    /**
     * Starts at version 1 with an empty point list, keeping the field defaults: black, width 10,
     * z-index 0, not geodesic, visible.
     */
    public PolylineOptions() {
        this.versionCode = 1;
        this.points = new ArrayList();
    }

    /**
     * Stores the given points list as is, without copying or a null check.
     */
    PolylineOptions(int versionCode, ArrayList points, float width, int color, float zIndex, boolean geodesic, boolean visible) {
        this.versionCode = versionCode;
        this.points = points;
        this.width = width;
        this.color = color;
        this.zIndex = zIndex;
        this.geodesic = geodesic;
        this.visible = visible;
    }

    @Override
    public final int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        PolylineOptionsCreator.writePolylineOptions(this, parcel);
    }
}
