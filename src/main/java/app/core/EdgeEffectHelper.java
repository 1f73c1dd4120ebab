/*
 * Static wrappers let callers hold an EdgeEffect as a plain Object and drive it by casting and
 * delegating: create it, size it, feed pulls and releases, and draw it. The pull wrapper always
 * reports true. The release wrapper reports whether the effect has already finished after release.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

class EdgeEffectHelper
{

    public static Object createEdgeEffect(Context context)
    {
        return new EdgeEffect(context);
    }

    public static void setEdgeEffectSize(Object edgeeffect, int i, int j)
    {
        ((EdgeEffect)edgeeffect).setSize(i, j);
    }

    public static boolean isEdgeEffectFinished(Object edgeeffect)
    {
        return ((EdgeEffect)edgeeffect).isFinished();
    }

    public static void finishEdgeEffect(Object edgeeffect)
    {
        ((EdgeEffect)edgeeffect).finish();
    }

    public static boolean onPullEdgeEffect(Object edgeeffect, float f)
    {
        ((EdgeEffect)edgeeffect).onPull(f);
        return true;
    }

    public static boolean onReleaseEdgeEffect(Object edgeeffect)
    {
        ((EdgeEffect)edgeeffect).onRelease();
        return ((EdgeEffect)edgeeffect).isFinished();
    }

    public static boolean drawEdgeEffect(Object edgeeffect, Canvas canvas)
    {
        return ((EdgeEffect)edgeeffect).draw(canvas);
    }
}
