/*
 * Turns an animation fraction into an int by blending the integer keyframes held by the
 * KeyframeSet base. With exactly two keyframes, the endpoints and their difference are cached on
 * first use and the set-wide interpolator applies. Otherwise the fraction is placed among the
 * keyframe fractions, the interpolator of the later keyframe is applied, and the result is
 * rescaled to that segment. A non-null evaluator replaces the truncating linear blend. Copies are
 * rebuilt from per-keyframe copies, so a copy starts with an empty cache.
 */
package app.core;

import android.view.animation.Interpolator;

final class IntKeyframeSet extends KeyframeSet {
	private int delta;
	private int endValue;
	/**
	 * Cleared on the first two-keyframe call and never set again, so keyframe values changed later
	 * do not reach that cached path.
	 */
	private boolean needsInit = true;
	private int startValue;

	@Override
	public final Object clone() {
		return IntKeyframeSet.this.copyKeyframes();
	}

	@Override
	public final KeyframeSet copy() {
		return IntKeyframeSet.this.copyKeyframes();
	}

	public IntKeyframeSet(Keyframe.IntKeyframe... keyframes) {
		super(keyframes);
	}

	@Override
	public final Object getValue(float f) {
		return getIntValue(f);
	}

	/**
	 * Each keyframe is copied on its own, so the new set shares no keyframe objects; interpolators
	 * are still shared by reference.
	 */
	private IntKeyframeSet copyKeyframes() {
		int i = this.keyframes.size();
		Keyframe.IntKeyframe[] arrayOfIntKeyframe = new Keyframe.IntKeyframe[i];
		for (int j = 0;; j++) {
			if (j >= i) {
				return new IntKeyframeSet(arrayOfIntKeyframe);
			}
			arrayOfIntKeyframe[j] = (Keyframe.IntKeyframe) this.keyframes.get(j).copy();
		}
	}

	public final int getIntValue(float f) {
		if (this.keyframeCount == 2) {
			if (this.needsInit) {
				this.needsInit = false;
				this.startValue = ((Keyframe.IntKeyframe) this.keyframes.get(0)).value;
				this.endValue = ((Keyframe.IntKeyframe) this.keyframes.get(1)).value;
				this.delta = (this.endValue - this.startValue);
			}
			float f1 = f;
			if (this.interpolator != null) {
				f1 = this.interpolator.getInterpolation(f);
			}
			if (this.evaluator == null) {
				// The cast truncates toward zero. For example, start 10, end 20 and f1 0.55 give
				// 10 + (int) 5.5 = 15.
				return this.startValue + (int) (this.delta * f1);
			}
			return ((Number) this.evaluator.evaluate(f1, Integer.valueOf(this.startValue), Integer.valueOf(this.endValue))).intValue();
		}
		Keyframe.IntKeyframe localIntKeyframe1;
		// At or below 0, the first segment is extended. For example, keyframes 0→0 and 0.5→100
		// with f -0.1 give -0.2, so the result is 0 + (int) -20 = -20.
		if (f <= 0.0F) {
			localIntKeyframe1 = (Keyframe.IntKeyframe) this.keyframes.get(0);
			Keyframe.IntKeyframe localIntKeyframe2 = (Keyframe.IntKeyframe) this.keyframes.get(1);
			int i = localIntKeyframe1.value;
			float f1 = localIntKeyframe1.fraction;
			int j = localIntKeyframe2.value;
			float f2 = localIntKeyframe2.fraction;
			float f3 = f;
			if (localIntKeyframe2.interpolator != null) {
				f3 = localIntKeyframe2.interpolator.getInterpolation(f);
			}
			float f4 = (f3 - f1) / (f2 - f1);
			if (this.evaluator == null) {
				return i + (int) ((j - i) * f4);
			}
			return ((Number) this.evaluator.evaluate(f4, Integer.valueOf(i), Integer.valueOf(j))).intValue();
		}
		// At or above 1, the line through the last two keyframes is extended in the same way.
		if (f >= 1.0F) {
			localIntKeyframe1 = (Keyframe.IntKeyframe) this.keyframes.get(this.keyframeCount - 2);
			Keyframe.IntKeyframe localIntKeyframe3 = (Keyframe.IntKeyframe) this.keyframes.get(this.keyframeCount - 1);
			int i = localIntKeyframe1.value;
			int j = localIntKeyframe3.value;
			float f1 = localIntKeyframe1.fraction;
			float f2 = localIntKeyframe3.fraction;
			float f3 = f;
			if (localIntKeyframe3.interpolator != null) {
				f3 = localIntKeyframe3.interpolator.getInterpolation(f);
			}
			float f4 = (f3 - f1) / (f2 - f1);
			if (this.evaluator == null) {
				return i + (int) ((j - i) * f4);
			}
			return ((Number) this.evaluator.evaluate(f4, Integer.valueOf(i), Integer.valueOf(j))).intValue();
		}
		localIntKeyframe1 = (Keyframe.IntKeyframe) this.keyframes.get(0);
		for (int i = 1; ; i++) {
			if (i >= this.keyframeCount) {
				// Reached when f is below 1 but at or past every later keyframe fraction, for
				// example when the last fraction is 0.8 and f is 0.9. The last value is then
				// returned without blending.
				return ((Number) this.keyframes.get(this.keyframeCount - 1).getValue()).intValue();
			}
			Keyframe.IntKeyframe localIntKeyframe2 = (Keyframe.IntKeyframe) this.keyframes.get(i);
			// Expects keyframes sorted by fraction. Each keyframe at or below f becomes the
			// segment start until a later one is found.
			if (f >= localIntKeyframe2.fraction) {
				localIntKeyframe1 = localIntKeyframe2;
				continue;
			}
			float f1 = f;
			if (localIntKeyframe2.interpolator != null) {
				f1 = localIntKeyframe2.interpolator.getInterpolation(f);
			}
			float f2 = (f1 - localIntKeyframe1.fraction) / (localIntKeyframe2.fraction - localIntKeyframe1.fraction);
			int j = localIntKeyframe1.value;
			i = localIntKeyframe2.value;
			if (this.evaluator == null) {
				return j + (int) ((i - j) * f2);
			}
			return ((Number) this.evaluator.evaluate(f2, Integer.valueOf(j), Integer.valueOf(i))).intValue();
		}
	}
}
