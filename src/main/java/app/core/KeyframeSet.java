/*
 * An ordered list of keyframes that turns an animation fraction into a value through an Evaluator.
 * The first keyframe, the last keyframe and the last keyframe's interpolator are captured at
 * construction. getValue picks the segment holding the fraction, applies the interpolator of that
 * segment's ending keyframe, rescales to the segment, and has the evaluator blend the two values.
 * evaluator must be assigned before getValue is called.
 */
package app.core;

import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

class KeyframeSet {
	Evaluator evaluator;
	private Keyframe firstKeyframe;
	Interpolator interpolator;
	private Keyframe lastKeyframe;
	int keyframeCount;
	ArrayList<Keyframe> keyframes;

	@Override
	public Object clone() {
		return this.copy();
	}

	/**
	 * At least one keyframe is required, since an empty array fails at get(0).
	 */
	public KeyframeSet(Keyframe... keyframes) {
		this.keyframeCount = keyframes.length;
		this.keyframes = new ArrayList();
		this.keyframes.addAll(Arrays.asList(keyframes));
		this.firstKeyframe = this.keyframes.get(0);
		this.lastKeyframe = this.keyframes.get(this.keyframeCount - 1);
		this.interpolator = this.lastKeyframe.interpolator;
	}

	public KeyframeSet copy() {
		int i = this.keyframes.size();
		Keyframe[] arrayOfKeyframe = new Keyframe[i];
		for (int j = 0; ; j++) {
			if (j >= i) {
				return new KeyframeSet(arrayOfKeyframe);
			}
			arrayOfKeyframe[j] = this.keyframes.get(j).copy();
		}
	}

	public Object getValue(float f) {
		float x;
		float fraction, prevFraction;

		// With two keyframes there is no segment search and no rescaling by their fractions, so
		// they are treated as sitting at 0 and 1.
		if (this.keyframeCount == 2) {
			x = f;
			if (this.interpolator != null) {
				x = this.interpolator.getInterpolation(f);
			}
			return this.evaluator.evaluate(x, this.firstKeyframe.getValue(), this.lastKeyframe.getValue());
		}
		if (f <= 0.0F) {
			Keyframe nextKeyframe = this.keyframes.get(1);
			x = f;
			if (nextKeyframe.interpolator != null) {
				x = nextKeyframe.interpolator.getInterpolation(f);
			}

			prevFraction = firstKeyframe.fraction;
			fraction = nextKeyframe.fraction - prevFraction;
			// Rescales to the segment. For example, keyframes at 0 and 0.25 with x -0.05 give
			// -0.2, a point before the first value.
			x = (x - prevFraction) / fraction;
			return this.evaluator.evaluate(x, firstKeyframe.getValue(), nextKeyframe.getValue());
		}
		if (f >= 1.0F) {
			Keyframe prevKeyframe = this.keyframes.get(this.keyframeCount - 2);
			x = f;
			if (this.lastKeyframe.interpolator != null) {
				x = this.lastKeyframe.interpolator.getInterpolation(f);
			}

			prevFraction = prevKeyframe.fraction;
			fraction = lastKeyframe.fraction - prevFraction;
			x = (x - prevFraction) / fraction;
			return this.evaluator.evaluate(x, prevKeyframe.getValue(), this.lastKeyframe.getValue());
		}
		Keyframe prevKeyframe = this.firstKeyframe;

		for (int i = 1; ; i++) {
			if (i >= this.keyframeCount) {
				// Reached when f is below 1 but at or past the last keyframe fraction; the last
				// value is returned without evaluation.
				return this.lastKeyframe.getValue();
			}
			Keyframe nextKeyframe = this.keyframes.get(i);
			if (f < nextKeyframe.fraction) {
				x = f;
				if (nextKeyframe.interpolator != null) {
					x = nextKeyframe.interpolator.getInterpolation(f);
				}

				prevFraction = prevKeyframe.fraction;
				fraction = nextKeyframe.fraction - prevFraction;
				x = (x - prevFraction) / fraction;
				return this.evaluator.evaluate(x, prevKeyframe.getValue(), nextKeyframe.getValue());
			}
			prevKeyframe = nextKeyframe;
		}
	}

	@Override
	public String toString() {
		// Each value is followed by two spaces after a single leading space, for example " 1.0
		// 2.0  ".
		String str = " ";
		for (int i = 0; ; i++) {
			if (i >= this.keyframeCount) {
				return str;
			}
			str = str + this.keyframes.get(i).getValue() + "  ";
		}
	}
}
