package app.core;

/**
 * <p>An animation listener receives notifications from an animation.
 * Notifications indicate animation related events, such as the end or the
 * repetition of the animation.</p>
 *
 * */
public abstract class AnimatorListener implements Animator.AnimatorEventHandler {
    /**
     * <p>Notifies the end of the animation.

     * @param animation The animation which reached its end.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
    }

    /**
     * <p>Notifies the start of the animation.

     * @param animation The started animation.
     */
    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * <p>Notifies the cancellation of the animation.

     * @param animation The animation which was cancelled.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    /**
     * <p>Notifies the repetition of the animation.
     *
     * @param animation The animation which was repeated.
     */
    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
