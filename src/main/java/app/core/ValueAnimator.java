/*
 * start binds a Handler once, to the calling thread's looper or else the main looper, and
 * schedules the frame Runnable after startDelay. The first frame stamps startTime and calls begin.
 * Each frame maps elapsed time over duration to 0..1 and reposts itself until that reaches 1, then
 * calls finish. startTime and running are the state that end and a repeated start use to cut a run
 * short.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Runs a timed animation on the looper of the thread that starts it, one step per frame delay
 * (10 ms, the platform's default).
 * Each step sets fraction from the interpolator and tells the update listeners.
 */
public class ValueAnimator extends Animator {
    private static final long FRAME_DELAY = 10;
    public ArrayList<AnimationUpdateListener> updateListeners;
    public long startDelay;
    /** The interpolated fraction of the current step. */
    public float fraction;
    PropertyValuesHolder[] values;
    private long duration = 300;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private Handler handler;
    /** -1 until the first step after start. */
    private long startTime = -1;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            if (startTime < 0) {
                startTime = now;
                begin();
            }
            // A zero duration gives 1 on the first frame, so the run ends at once. As an example,
            // 150 ms into a 300 ms duration gives 0.5 before the interpolator is applied.
            float t = duration > 0 ? Math.min(1f, (now - startTime) / (float) duration) : 1f;
            animateValue(t);
            if (t < 1f) {
                handler.postDelayed(this, FRAME_DELAY);
            } else {
                finish();
            }
        }
    };

    public static ValueAnimator ofFloat(float... values) {
        ValueAnimator animator = new ValueAnimator();
        animator.values = new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("", values)};
        return animator;
    }

    @Override
    public ValueAnimator setDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        }
        this.duration = duration;
        return this;
    }

    @Override
    public void setInterpolator(Interpolator value) {
        interpolator = value != null ? value : new AccelerateDecelerateInterpolator();
    }

    @Override
    public void start() {
        if (handler == null) {
            // The handler is kept for later starts, so the animator stays on the looper of its
            // first start.
            handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        }
        // Removing the pending frame stops a restart from running two frame chains. Resetting
        // startTime makes the next frame call begin again.
        handler.removeCallbacks(frame);
        startTime = -1;
        running = true;
        handler.postDelayed(frame, startDelay);
    }

    /** Jumps to the end value and ends at once. */
    @Override
    public void end() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(frame);
        // If end comes before the first frame, begin still runs, so listeners see a start before
        // the end.
        if (startTime < 0) {
            begin();
        }
        animateValue(1f);
        finish();
    }

    /** Reads start values where needed; called once the start delay has passed. */
    void initAnimation() {
    }

    void animateValue(float t) {
        fraction = interpolator.getInterpolation(t);
        // values is null unless something such as ofFloat set it, and the empty array then skips
        // the loop.
        for (PropertyValuesHolder holder : values == null ? new PropertyValuesHolder[0] : values) {
            holder.calculateValue(fraction);
        }
        if (updateListeners != null) {
            // Iterating over a copy lets a listener add or remove listeners from inside onUpdate.
            for (AnimationUpdateListener listener : new ArrayList<>(updateListeners)) {
                listener.onUpdate(this);
            }
        }
    }

    private void begin() {
        startTime = Math.max(startTime, 0);
        initAnimation();
        if (listeners != null) {
            for (AnimatorEventHandler listener : new ArrayList<>(listeners)) {
                listener.onAnimationStart(this);
            }
        }
    }

    private void finish() {
        // State is reset before listeners are notified, so a listener may call start again from
        // onAnimationEnd.
        running = false;
        startTime = -1;
        if (listeners != null) {
            for (AnimatorEventHandler listener : new ArrayList<>(listeners)) {
                listener.onAnimationEnd(this);
            }
        }
    }

    public interface AnimationUpdateListener {
        void onUpdate(ValueAnimator animator);
    }
}
