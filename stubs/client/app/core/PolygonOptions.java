// Stand-in for Google Play services' PolygonOptions model (written and read by PolygonOptionsCreator).
package app.core;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.List;

/**
 * Keeps polygon settings fixed at construction, parcelled via PolygonOptionsCreator; Play
 * services' PolygonOptions instead sets them through chained builder methods.
 */
public final class PolygonOptions implements SafeParcelable {
    public static final PolygonOptionsCreator CREATOR = new PolygonOptionsCreator();
    public final int versionCode;
    public final List points, holes;
    public final float strokeWidth, zIndex;
    public final int strokeColor, fillColor;
    public final boolean geodesic, visible;

    PolygonOptions(int versionCode, List points, List holes, float strokeWidth, int strokeColor, int fillColor,
            float zIndex, boolean geodesic, boolean visible) {
        this.versionCode = versionCode;
        this.points = points;
        this.holes = holes;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.zIndex = zIndex;
        this.geodesic = geodesic;
        this.visible = visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        PolygonOptionsCreator.writePolygonOptions(this, dest);
    }
}
