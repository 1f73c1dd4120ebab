/*
 * Timing calls are accepted and dropped, so chained code written for real animators runs
 * unchanged. The view is held weakly and looked up on each call. The listener is kept in a field
 * because no platform animator exists to hold it.
 */
package app.core;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.ref.WeakReference;

/**
 * For platforms without animated view properties: values are applied at once through ViewProxy,
 * and start tells the listener of start and end.
 */
final class ViewPropertyAnimatorStub extends ViewPropertyAnimatorCompat {
    private final WeakReference<View> viewRef;
    private AnimatorListener listener;

    ViewPropertyAnimatorStub(View view) {
        viewRef = new WeakReference<View>(view);
    }

    /** Null once the view is gone. */
    private ViewProxy proxy() {
        View view = viewRef.get();
        // wrap reuses the proxy already attached to the view, so repeated calls update a single
        // transformation.
        return view == null ? null : ViewProxy.wrap(view);
    }

    @Override public ViewPropertyAnimatorCompat withDefaultStartDelay() { return this; }
    @Override public ViewPropertyAnimatorCompat setDuration(long duration) { return this; }
    @Override public ViewPropertyAnimatorCompat setInterpolator(AccelerateDecelerateInterpolator interpolator) { return this; }

    @Override
    public ViewPropertyAnimatorCompat setListener(AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void start() {
        // Values from earlier property calls are already on the view, so onAnimationEnd sees the
        // final state. onAnimationCancel is never called here.
        if (listener != null) {
            listener.onAnimationStart(null);
            listener.onAnimationEnd(null);
        }
    }

    @Override public ViewPropertyAnimatorCompat translationX(float value) { if (proxy() != null) proxy().setTranslationX(value); return this; }
    @Override public ViewPropertyAnimatorCompat translationY(float value) { if (proxy() != null) proxy().setTranslationY(value); return this; }
    @Override public ViewPropertyAnimatorCompat scaleX(float value) { if (proxy() != null) proxy().setScaleX(value); return this; }
    @Override public ViewPropertyAnimatorCompat scaleY(float value) { if (proxy() != null) proxy().setScaleY(value); return this; }
    @Override public ViewPropertyAnimatorCompat alpha(float value) { if (proxy() != null) proxy().setAlpha(value); return this; }
}
