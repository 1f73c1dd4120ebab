/*
 * Runs the copied animator classes on Robolectric's main looper and checks their values and end
 * callbacks as virtual time passes. It also shows that a keyframe made with only a fraction takes
 * the value set on it afterwards, for both ints and floats.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectAnimatorTest {

    @Test
    public void alphaFadeReachesOneAfterDurationAndEnds() {
        View view = new View(RuntimeEnvironment.getApplication());
        final boolean[] ended = {false};
        ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animator.setDuration(300);
        // The test supplies the listener list itself and adds the end listener straight into it.
        animator.listeners = new ArrayList<>();
        animator.listeners.add(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });
        animator.start();

        // Half of the 300 ms duration has passed: alpha must lie strictly between the endpoints
        // and the end callback must not have run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(view.getAlpha() > 0f && view.getAlpha() < 1f);
        assertFalse(ended[0]);

        // 150 + 200 = 350 ms is past the duration, so alpha sits exactly at 1 and the end has been
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1f, view.getAlpha(), 0f);
        assertTrue(ended[0]);
    }

    @Test
    public void keyframesGivenOnlyAFractionSitAtThatFraction() {
        Keyframe.IntKeyframe intMiddle = new Keyframe.IntKeyframe(0.5f);
        intMiddle.setValue(50);
        IntKeyframeSet ints = new IntKeyframeSet(new Keyframe.IntKeyframe(0f, 0), intMiddle, new Keyframe.IntKeyframe(1f, 200));
        // 0.25 lies halfway between the keyframes at 0 and 0.5, so with the middle value 50 it
        // gives 25; if the middle keyframe were skipped, going from 0 to 200 would give 50
        // instead.
        assertEquals(25, ints.getIntValue(0.25f));

        Keyframe.FloatKeyframe floatMiddle = new Keyframe.FloatKeyframe(0.5f);
        floatMiddle.setValue(50f);
        FloatKeyframeSet floats = new FloatKeyframeSet(new Keyframe.FloatKeyframe(0f, 0f), floatMiddle,
                new Keyframe.FloatKeyframe(1f, 200f));
        assertEquals(25f, floats.evaluate(0.25f), 0.001f);
    }

    @Test
    public void honeycombViewAnimatorAnimatesItsBatchAndReportsTheEnd() {
        View view = new View(RuntimeEnvironment.getApplication());
        final boolean[] ended = {false};
        ViewPropertyAnimatorCompat animator = new ViewPropertyAnimatorHoneycomb(view).setDuration(100).alpha(0.5f);
        animator.setListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });
        animator.start();

        // 300 ms of looper time is well past the 100 ms duration, so the whole batch has run and
        // reported its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0.5f, view.getAlpha(), 0f);
        assertTrue(ended[0]);
    }
}
