/*
 * Maps an animation fraction to a float by interpolating between float keyframes. With exactly two
 * keyframes it caches the start value, end value and delta, and applies the set's own
 * interpolator. With more keyframes it finds the surrounding pair and applies the later keyframe's
 * interpolator. A fraction outside 0 to 1 is extrapolated from the first two or last two
 * keyframes. An evaluator, when present, replaces the linear formula in every interpolating case.
 */
package app.core;

import android.view.animation.Interpolator;

import java.util.ArrayList;

final class FloatKeyframeSet extends KeyframeSet {
  private float endValue;
  /**
   * True until the first two-keyframe evaluation fills startValue, endValue and valueDelta; the
   * values are read once and not refreshed.
   */
  private boolean firstEvaluation;
  private float startValue;
  private float valueDelta;

  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public KeyframeSet copy() {
    return deepCopy();
  }

  /**
   * Copies each keyframe so the new set shares no keyframe objects, and its firstEvaluation starts
   * true so the cache is rebuilt.
   */
  private FloatKeyframeSet deepCopy() {
    ArrayList<Keyframe> list = this.keyframes;
    int numKeyframes = this.keyframes.size();
    Keyframe.FloatKeyframe[] newKeyframes = new Keyframe.FloatKeyframe[numKeyframes];
    for (int i = 0; i < numKeyframes; i++) {
        newKeyframes[i] = (Keyframe.FloatKeyframe) list.get(i).copy();
    }
    return new FloatKeyframeSet(newKeyframes);
  }

  @Override
  public Object getValue(float fraction) {
    return evaluate(fraction);
  }

  public FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
    super(keyframes);
    this.firstEvaluation = true;
  }

  /**
   * Every path except the two-keyframe one reads keyframes 0 and 1 or the last two, so those paths
   * need at least two keyframes.
   */
  public float evaluate(float fraction) {
    if (this.keyframeCount == 2) {
        if (this.firstEvaluation) {
            this.firstEvaluation = false;
            this.startValue = ((Keyframe.FloatKeyframe) this.keyframes.get(0)).value;
            this.endValue = ((Keyframe.FloatKeyframe) this.keyframes.get(1)).value;
            this.valueDelta = this.endValue - this.startValue;
        }
        if (this.interpolator != null) {
            fraction = this.interpolator.getInterpolation(fraction);
        }
        if (this.evaluator == null) {
            return this.startValue + (this.valueDelta * fraction);
        }
        return ((Number) this.evaluator.evaluate(fraction, Float.valueOf(this.startValue),
                Float.valueOf(this.endValue))).floatValue();
    } else if (fraction <= 0.0f) {
        Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) this.keyframes.get(0);
        Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) this.keyframes.get(1);
        float prevValue = prevKeyframe.value;
        float nextValue = nextKeyframe.value;
        float prevFraction = prevKeyframe.fraction;
        float nextFraction = nextKeyframe.fraction;
        Interpolator interpolator = nextKeyframe.interpolator;
        if (interpolator != null) {
            fraction = interpolator.getInterpolation(fraction);
        }
        float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
        if (this.evaluator == null) {
            return ((nextValue - prevValue) * intervalFraction) + prevValue;
        }
        return ((Number) this.evaluator.evaluate(intervalFraction, Float.valueOf(prevValue),
                Float.valueOf(nextValue))).floatValue();
    } else if (fraction >= 1.0f) {
        Keyframe.FloatKeyframe prevKeyframe2 = (Keyframe.FloatKeyframe) this.keyframes.get(this.keyframeCount - 2);
        Keyframe.FloatKeyframe nextKeyframe2 = (Keyframe.FloatKeyframe) this.keyframes.get(this.keyframeCount - 1);
        float prevValue2 = prevKeyframe2.value;
        float nextValue2 = nextKeyframe2.value;
        float prevFraction2 = prevKeyframe2.fraction;
        float nextFraction2 = nextKeyframe2.fraction;
        Interpolator interpolator2 = nextKeyframe2.interpolator;
        if (interpolator2 != null) {
            fraction = interpolator2.getInterpolation(fraction);
        }
        float intervalFraction2 = (fraction - prevFraction2) / (nextFraction2 - prevFraction2);
        if (this.evaluator == null) {
            return ((nextValue2 - prevValue2) * intervalFraction2) + prevValue2;
        }
        return ((Number) this.evaluator.evaluate(intervalFraction2, Float.valueOf(prevValue2),
                Float.valueOf(nextValue2))).floatValue();
    } else {
        // This branch runs only for a fraction strictly between 0 and 1. With keyframes at 0, 0.5
        // and 1 holding values 0, 10 and 30, a fraction of 0.75 passes 0.5, stops at 1, and gives
        // an intervalFraction of (0.75-0.5)/0.5 = 0.5, so the result is 10 + 20*0.5 = 20.
        Keyframe.FloatKeyframe prevKeyframe3 = (Keyframe.FloatKeyframe) this.keyframes.get(0);
        int i = 1;
        while (i < this.keyframeCount) {
            Keyframe.FloatKeyframe nextKeyframe3 = (Keyframe.FloatKeyframe) this.keyframes.get(i);
            if (fraction < nextKeyframe3.fraction) {
                Interpolator interpolator3 = nextKeyframe3.interpolator;
                if (interpolator3 != null) {
                    fraction = interpolator3.getInterpolation(fraction);
                }
                float intervalFraction3 =
                        (fraction - prevKeyframe3.fraction) / (nextKeyframe3.fraction - prevKeyframe3.fraction);
                float prevValue3 = prevKeyframe3.value;
                float nextValue3 = nextKeyframe3.value;
                if (this.evaluator == null) {
                    return ((nextValue3 - prevValue3) * intervalFraction3) + prevValue3;
                }
                return ((Number) this.evaluator.evaluate(intervalFraction3, Float.valueOf(prevValue3),
                        Float.valueOf(nextValue3))).floatValue();
            }
            i++;
            prevKeyframe3 = nextKeyframe3;
        }
        // Reached when the fraction is not below any keyframe's fraction, such as when the last
        // keyframe sits before 1. The last keyframe's value is then returned without
        // interpolation.
        return ((Number) this.keyframes.get(this.keyframeCount - 1).getValue())
                .floatValue();
    }
  }
}
