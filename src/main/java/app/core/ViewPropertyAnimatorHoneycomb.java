/*
 * Animates View properties for the Honeycomb branch of forView by queuing start/delta pairs and
 * running each batch on its own ValueAnimator. Each property setter reads the view's current
 * value, records a PropertyDelta and reposts startRunnable, so setters called in one UI-thread
 * pass end up in one batch. startPending moves the queue into a PendingBatch keyed by a fresh
 * animator and attaches the shared eventListener. That listener's onUpdate writes start + delta ×
 * fraction back to the view. addDelta first takes the property out of running batches, ending a
 * batch that is left with nothing to animate.
 */
package app.core;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

final class ViewPropertyAnimatorHoneycomb extends ViewPropertyAnimatorCompat {

    /**
     * Weak, so a pending animation doesn't keep the view alive. Each use checks for null and skips
     * the view access once it is gone.
     */
    private final WeakReference<View> targetRef;

    /**
     * The has-flags record whether the caller set each option, and only set options are copied
     * onto the animator. Nothing here resets them, so they carry over to every later batch.
     */
    private boolean hasDuration = false;
    private long duration;

    private long startDelay = 0L;
    private boolean hasStartDelay = false;

    private boolean hasInterpolator = false;
    private AccelerateDecelerateInterpolator interpolator;

    /**
     * Belongs to this object rather than to a batch, so it gets events from every batch running at
     * the time.
     */
    private AnimatorListener listener = null;

    /**
     * One instance serves all batches and tells them apart by using the animator as the key into
     * batches.
     */
    private AnimatorEventListener eventListener = new AnimatorEventListener();

    private ArrayList<PropertyDelta> pendingDeltas = new ArrayList<PropertyDelta>();

    private Runnable startRunnable = new Runnable() {
        public void run() {
            startPending();
        }
    };

    /**
     * Maps each running animator to the properties and deltas it drives. Entries leave in
     * onAnimationEnd.
     */
    private HashMap<Animator, PendingBatch> batches = new HashMap<Animator, PendingBatch>();

    ViewPropertyAnimatorHoneycomb(View view) {
        targetRef = new WeakReference<View>(view);
    }

    public ViewPropertyAnimatorCompat setDuration(long duration) {
        // Zero is allowed. A negative value throws before any state changes.
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        }
        hasDuration = true;
        this.duration = duration;
        return this;
    }

    public ViewPropertyAnimatorCompat withDefaultStartDelay() {
        // A fixed start delay of 250 applies to every batch started afterwards.
        final long duration = 250L;
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        }
        hasStartDelay = true;
        this.startDelay = duration;
        return this;
    }

    public ViewPropertyAnimatorCompat setInterpolator(AccelerateDecelerateInterpolator value) {
        hasInterpolator = true;
        interpolator = value;
        return this;
    }

    public ViewPropertyAnimatorCompat setListener(AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts a batch right away from whatever is queued, instead of waiting for the posted
     * startRunnable.
     */
    public void start() {
        startPending();
    }

    public ViewPropertyAnimatorCompat translationX(float value) {
        // Flag 1 is translationX. With a current value of 40 and a target of 100, start is 40 and
        // delta is 60, so fraction 0.5 sets 70.
        float currentValue = readProperty(1);
        addDelta(1, currentValue, value - currentValue);
        return this;
    }

    public ViewPropertyAnimatorCompat translationY(float value) {
        float currentValue = readProperty(2);
        addDelta(2, currentValue, value - currentValue);
        return this;
    }

    public ViewPropertyAnimatorCompat scaleX(float value) {
        float currentValue = readProperty(4);
        addDelta(4, currentValue, value - currentValue);
        return this;
    }

    public ViewPropertyAnimatorCompat scaleY(float value) {
        float currentValue = readProperty(8);
        addDelta(8, currentValue, value - currentValue);
        return this;
    }

    public ViewPropertyAnimatorCompat alpha(float value) {
        float currentValue = readProperty(512);
        addDelta(512, currentValue, value - currentValue);
        return this;
    }

    private void startPending() {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0F);

        // The queue is copied and then cleared, so setters called after this point start a new
        // batch instead of altering this one.
        ArrayList<PropertyDelta> deltaList = (ArrayList<PropertyDelta>) pendingDeltas.clone();
        pendingDeltas.clear();

        int propertyMask = 0;
        int size = deltaList.size();
        // ORs each queued flag into the mask: translationX (1) plus alpha (512) gives 513. With
        // nothing queued the mask is 0 and an empty batch still starts.
        for (int i = 0; i < size; i++) {
            int property = deltaList.get(i).property;
            propertyMask |= property;
        }
        batches.put(animator, new PendingBatch(propertyMask, deltaList));

        // Listener lists are created on demand because the animator may carry them as null.
        if (animator.updateListeners == null) animator.updateListeners = new ArrayList<>();
        animator.updateListeners.add(eventListener);
        if (animator.listeners == null) animator.listeners = new ArrayList<>();
        animator.listeners.add(eventListener);

        if (hasStartDelay) {
            animator.startDelay = startDelay;
        }
        if (hasDuration) {
            animator.setDuration(duration);
        }
        if (hasInterpolator) {
            animator.setInterpolator(interpolator);
        }
        animator.start();
    }

    private void addDelta(int propertyConstant, float startValue, float delta) {
        if (batches.size() > 0) {
            Animator animatorToCancel = null;
            // removeProperty runs on each batch visited, so the property leaves those batches even
            // when they keep others. The loop stops at the first batch left with mask 0.
            for (Animator animator : batches.keySet()) {
                PendingBatch batch = batches.get(animator);
                if (batch.removeProperty(propertyConstant) && batch.mask == 0) {
                    animatorToCancel = animator;
                    break;
                }
            }
            // The animator is ended only after the loop, because onAnimationEnd removes entries
            // from batches and the map must not change while its key set is iterated.
            if (animatorToCancel != null) {
                animatorToCancel.end();
            }
        }
        pendingDeltas.add(new PropertyDelta(propertyConstant, startValue, delta));
        View view = targetRef.get();
        if (view != null) {
            // Removing the earlier post before reposting keeps one pending start per view, so all
            // setters in the same pass join one batch. If the view is gone nothing is posted, and
            // deltas stay queued until start().
            view.removeCallbacks(startRunnable);
            view.post(startRunnable);
        }
    }

    /**
     * Flags are single bits: 1 translationX, 2 translationY, 4 scaleX, 8 scaleY, 16 rotation, 32
     * rotationX, 64 rotationY, 128 x, 256 y, 512 alpha. Unknown flags or a collected view read as
     * 0.
     */
    private float readProperty(int propertyConstant) {
        View view = targetRef.get();
        if (view != null) {
            switch (propertyConstant) {
                case 2:
                    return view.getTranslationY();
                case 1:
                    return view.getTranslationX();
                case 4:
                    return view.getScaleX();
                case 8:
                    return view.getScaleY();
                case 16:
                    return view.getRotation();
                case 32:
                    return view.getRotationX();
                case 64:
                    return view.getRotationY();
                case 128:
                    return view.getX();
                case 256:
                    return view.getY();
                case 512:
                    return view.getAlpha();
            }
        }
        return 0.0F;
    }

    /**
     * mask mirrors the properties present in deltas, so membership can be tested with one AND
     * before the list is scanned.
     */
    static final class PendingBatch {
        int mask;
        ArrayList<PropertyDelta> deltas;

        PendingBatch(int mask, ArrayList<ViewPropertyAnimatorHoneycomb.PropertyDelta> deltaList) {
            this.mask = mask;
            this.deltas = deltaList;
        }

        /**
         * Returns true only when the flag is in the mask and a matching delta exists. It removes
         * the first such delta and clears the bit.
         */
        final boolean removeProperty(int property) {
            if ((mask & property) != 0 && deltas != null) {
                int size = deltas.size();
                for (int i = 0; i < size; i++) {
                    PropertyDelta delta = deltas.get(i);
                    if (delta.property == property) {
                        deltas.remove(i);
                        mask &= ~property;
                        return true;
                    }
                }
            }
            return false;
        }
    }

    static final class PropertyDelta {
        float delta;
        int property;
        float start;

        PropertyDelta(int property, float start, float delta) {
            this.property = property;
            this.start = start;
            this.delta = delta;
        }
    }

    final class AnimatorEventListener implements Animator.AnimatorEventHandler, ValueAnimator.AnimationUpdateListener {

        private ViewPropertyAnimatorHoneycomb owner = ViewPropertyAnimatorHoneycomb.this;

        private AnimatorEventListener() {
        }

        /**
         * The batch leaves the map when its animator ends. Once none remain, the user listener
         * is cleared so it does not carry over to later batches.
         */
        public void onAnimationEnd(Animator animation) {
            if (owner.listener != null) {
                owner.listener.onAnimationEnd(animation);
            }
            owner.batches.remove(animation);
            if (owner.batches.isEmpty()) {
                owner.listener = null;
            }
        }

        public void onAnimationCancel(Animator animation) {
            if (owner.listener != null) {
                owner.listener.onAnimationCancel(animation);
            }
        }

        public void onAnimationRepeat(Animator animation) {
            if (owner.listener != null) {
                owner.listener.onAnimationRepeat(animation);
            }
        }

        public void onAnimationStart(Animator arg0) {
            if (owner.listener != null) {
                owner.listener.onAnimationStart(arg0);
            }
        }

        public void onUpdate(ValueAnimator animator) {
            float fraction = animator.fraction;
            PendingBatch batch = owner.batches.get(animator);
            // 0x1ff covers flags 1 through 256, that is, every property except alpha.
            boolean invalidateRequired = (batch.mask & 0x1ff) != 0;
            if (invalidateRequired) {
                View target = owner.targetRef.get();
                if (target != null) {
                    target.invalidate();
                }
            }
            ArrayList<PropertyDelta> deltaList = batch.deltas;
            if (deltaList != null) {
                int size = deltaList.size();
                for (int i = 0; i < size; i++) {
                    PropertyDelta delta = deltaList.get(i);
                    // Linear interpolation on the animator's fraction: for alpha, start 1.0 and
                    // delta -0.5 give 0.75 at fraction 0.5.
                    float value = delta.start + (delta.delta * fraction);
                    View target = owner.targetRef.get();
                    if (target != null) {
                        switch (delta.property) {
                            case 512: {
                                target.setAlpha(value);
                                break;
                            }
                            case 1: {
                                target.setTranslationX(value);
                                break;
                            }
                            case 2: {
                                target.setTranslationY(value);
                                break;
                            }
                            case 4: {
                                target.setScaleX(value);
                                break;
                            }
                            case 8: {
                                target.setScaleY(value);
                                break;
                            }
                            case 16: {
                                target.setRotation(value);
                                break;
                            }
                            case 32: {
                                target.setRotationX(value);
                                break;
                            }
                            case 64: {
                                target.setRotationY(value);
                                break;
                            }
                            case 128: {
                                target.setX(value);
                                break;
                            }
                            case 256: {
                                target.setY(value);
                                break;
                            }
                        }
                    }
                }
            }
            View target = owner.targetRef.get();
            if (target != null) {
                target.invalidate();
            }
        }
    }
}
