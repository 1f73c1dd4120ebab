/*
 * Abstract base for animations: subclasses supply start, end, duration and interpolator, while the
 * base keeps an optional list of event handlers for start, end, cancel and repeat callbacks. copy
 * and clone give each duplicate its own handler list, and removeListener drops the list once it is
 * empty.
 */
package app.core;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public abstract class Animator implements Cloneable {
    public ArrayList<AnimatorEventHandler> listeners = null;


    public void start() {}

    public void end() {}

    /**
     * Object.clone makes a field-by-field copy, then the copy gets a new list holding the same
     * handler objects, so adding or removing handlers on one animator leaves the other's list
     * alone; with no handlers the copy keeps null.
     */
    public Animator copy() {
        Animator animClone;
        try {
            animClone = (Animator) super.clone();
            if (listeners != null) {
                ArrayList<AnimatorEventHandler> oldListeners = listeners;
                animClone.listeners = new ArrayList<>();
                for (int i = 0; i < oldListeners.size(); ++i) {
                    animClone.listeners.add(oldListeners.get(i));
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(); // won't get here.
        }
        return animClone;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public final void removeListener(AnimatorEventHandler listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        // An emptied list goes back to null, so the null check in copy and here treats "no
        // handlers" the same way.
        if (listeners.size() == 0) {
            listeners = null;
        }
    }

    public abstract Animator setDuration(long duration);

    public abstract void setInterpolator(Interpolator value);

    public interface AnimatorEventHandler {
        /**
         * <p>Notifies the start of the animation.</p>
         *
         * */
        void onAnimationStart(Animator animation);

        /**
         * <p>Notifies the end of the animation.</p>
         *
         * */
        void onAnimationEnd(Animator animation);

        /**
         * <p>Notifies the cancellation of the animation.</p>
         *
         * */
        void onAnimationCancel(Animator animation);

        /**
         * <p>Notifies the repetition of the animation.</p>
         *
         * */
        void onAnimationRepeat(Animator animation);
    }
}
