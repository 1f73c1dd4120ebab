/*
 * Emulates view transform properties by attaching itself to the view as an Animation. Its
 * applyTransformation returns the stored alpha and a matrix that scales about the pivot and then
 * translates. A weak map gives each view one proxy, which is replaced if another animation has
 * taken the view's slot. Each geometric setter records the old bounds, changes the value, and
 * invalidates the union of old and new bounds on the parent.
 */
package app.core;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Alpha, pivot, scale and translation for views on platforms without those properties, drawn as a
 * never-ending animation that holds the transformation.
 */
public final class ViewProxy extends Animation {
    public static final boolean needsProxy = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    /**
     * Weak keys let a view be collected together with its proxy.
     */
    private static final WeakHashMap<View, ViewProxy> proxies = new WeakHashMap<View, ViewProxy>();

    final WeakReference<View> viewRef;
    /** The view's bounds in its parent before a change, so both old and new areas are redrawn. */
    final RectF bounds = new RectF();
    private final RectF after = new RectF();
    private final Matrix matrix = new Matrix();
    float alpha = 1f, pivotX, pivotY, scaleX = 1f, scaleY = 1f, translationX, translationY;

    public static ViewProxy wrap(View view) {
        ViewProxy proxy = proxies.get(view);
        // If the view's animation is no longer this proxy, a fresh proxy is attached. Its values
        // start at identity, so earlier settings are not carried over.
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new ViewProxy(view);
            proxies.put(view, proxy);
        }
        return proxy;
    }

    private ViewProxy(View view) {
        // Zero duration reaches the end at once, and fill-after keeps the final transformation
        // applied afterwards.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Alpha does not change the bounds, so only the view itself is redrawn.
     */
    public void setAlpha(float value) { if (alpha != value) { alpha = value; View view = viewRef.get(); if (view != null) view.invalidate(); } }
    public void setPivotX(float value) { if (pivotX != value) { prepare(); pivotX = value; invalidateAfterUpdate(); } }
    public void setPivotY(float value) { if (pivotY != value) { prepare(); pivotY = value; invalidateAfterUpdate(); } }
    public void setScaleX(float value) { if (scaleX != value) { prepare(); scaleX = value; invalidateAfterUpdate(); } }
    public void setScaleY(float value) { if (scaleY != value) { prepare(); scaleY = value; invalidateAfterUpdate(); } }
    public void setTranslationX(float value) { if (translationX != value) { prepare(); translationX = value; invalidateAfterUpdate(); } }
    public void setTranslationY(float value) { if (translationY != value) { prepare(); translationY = value; invalidateAfterUpdate(); } }

    private void prepare() {
        View view = viewRef.get();
        if (view != null) {
            computeRect(bounds, view);
        }
    }

    private void transform(Matrix m) {
        // Scaling about the pivot comes first, then translation. With scale 2, pivot 0 and
        // translation 10, point 5 maps to 20.
        m.setScale(scaleX, scaleY, pivotX, pivotY);
        m.postTranslate(translationX, translationY);
    }

    /** The transformed bounds of the view in its parent's coordinates. */
    void computeRect(RectF rect, View view) {
        rect.set(0, 0, view.getWidth(), view.getHeight());
        transform(matrix);
        matrix.mapRect(rect);
        rect.offset(view.getLeft(), view.getTop());
    }

    void invalidateAfterUpdate() {
        View view = viewRef.get();
        // Without a parent View there is nothing to invalidate.
        if (view == null || !(view.getParent() instanceof View)) {
            return;
        }
        computeRect(after, view);
        // The union of the old and new bounds, rounded outward to whole pixels, covers both where
        // the view was and where it is now.
        after.union(bounds);
        ((View) view.getParent()).invalidate((int) Math.floor(after.left), (int) Math.floor(after.top),
                (int) Math.ceil(after.right), (int) Math.ceil(after.bottom));
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.setAlpha(alpha);
        transform(t.getMatrix());
    }
}
