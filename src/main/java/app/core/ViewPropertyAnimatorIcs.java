/*
 * Adapts the compat animator calls to the platform animator returned by View.animate(). The view
 * is held weakly, so this object alone does not keep it from being collected. Each method looks
 * the view up again, applies the call if the view still exists, and returns this for chaining.
 * setListener wraps the compat listener in a platform adapter.
 */
package app.core;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.ref.WeakReference;

/**
 * Passes each call to the view's own ViewPropertyAnimator. The listener is told with a null
 * animation.
 */
final class ViewPropertyAnimatorIcs extends ViewPropertyAnimatorCompat {
    private final WeakReference<View> viewRef;

    ViewPropertyAnimatorIcs(View view) {
        viewRef = new WeakReference<View>(view);
    }

    /** Null once the view is gone; every call then does nothing. */
    private ViewPropertyAnimator animate() {
        View view = viewRef.get();
        // The view keeps a single animator, so settings made through separate calls here build up
        // on that one object.
        return view == null ? null : view.animate();
    }

    @Override
    public ViewPropertyAnimatorCompat withDefaultStartDelay() {
        ViewPropertyAnimator animator = animate();
        // A fixed start delay of 250 ms.
        if (animator != null) animator.setStartDelay(250);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat setDuration(long duration) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) animator.setDuration(duration);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat setInterpolator(AccelerateDecelerateInterpolator interpolator) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) animator.setInterpolator(interpolator);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat setListener(final AnimatorListener listener) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) {
            // A null listener removes the platform listener. Only start, end and cancel are
            // forwarded; repeat falls to the adapter's empty default.
            animator.setListener(listener == null ? null : new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {
                    listener.onAnimationStart(null);
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    listener.onAnimationEnd(null);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                    listener.onAnimationCancel(null);
                }
            });
        }
        return this;
    }

    @Override
    public void start() {
        ViewPropertyAnimator animator = animate();
        // This starts the animation at once, rather than waiting for the platform to start it on
        // its own after the chained calls.
        if (animator != null) animator.start();
    }

    @Override
    public ViewPropertyAnimatorCompat translationX(float value) {
        ViewPropertyAnimator animator = animate();
        // Like the other property methods, this only sets a target value, which the platform
        // animator runs with the settings given so far.
        if (animator != null) animator.translationX(value);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat translationY(float value) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) animator.translationY(value);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat scaleX(float value) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) animator.scaleX(value);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat scaleY(float value) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) animator.scaleY(value);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat alpha(float value) {
        ViewPropertyAnimator animator = animate();
        if (animator != null) animator.alpha(value);
        return this;
    }
}
