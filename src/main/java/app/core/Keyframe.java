/*
 * One animation keyframe: a fraction, an optional interpolator, the value type, and whether a
 * value has been supplied. The three concrete kinds hold a float, an int or any object. Each
 * kind's copy and clone build a new keyframe with the same fraction, value and interpolator
 * reference. The fraction-only constructors leave hasValue false. setValue on the float and int
 * kinds accepts only an exact Float or Integer and silently ignores anything else, including null.
 */
package app.core;

import android.view.animation.Interpolator;

public abstract class Keyframe implements Cloneable {
	float fraction;
	/**
	 * Becomes true once a value is given by a constructor or by setValue; the object kind sets it
	 * back to false for null.
	 */
	boolean hasValue = false;
	/**
	 * Keyframe sets apply it to the segment that ends at this keyframe. The last keyframe's
	 * interpolator also becomes the set-wide one.
	 */
	Interpolator interpolator = null;
	Class valueType;

	/**
	 * Routes through copy, so Object.clone is never called and CloneNotSupportedException cannot
	 * arise.
	 */
	public Object clone() {
		return this.copy();
	}

	public abstract Keyframe copy();

	public abstract Object getValue();

	public abstract void setValue(Object value);

	public static final class FloatKeyframe extends Keyframe {
		float value;

		@Override
		public final Object clone() {
			Keyframe localFloatKeyframe = new Keyframe.FloatKeyframe(this.fraction, this.value);
			localFloatKeyframe.interpolator = this.interpolator;
			return localFloatKeyframe;
		}

		@Override
		public final Keyframe copy() {
			Keyframe localFloatKeyframe = new Keyframe.FloatKeyframe(this.fraction, this.value);
			localFloatKeyframe.interpolator = this.interpolator;
			return localFloatKeyframe;
		}

		public FloatKeyframe(float fraction, float value) {
			this.fraction = fraction;
			this.value = value;
			this.valueType = float.class;
			this.hasValue = true;
		}

		/**
		 * Sets only the fraction. The value stays 0 and hasValue stays false.
		 */
		FloatKeyframe(float fraction) {
			this.fraction = fraction;
			this.valueType = float.class;
		}

		@Override
		public final Object getValue() {
			return Float.valueOf(this.value);
		}

		@Override
		public final void setValue(Object value) {
			// The class check is exact: a Double, or an Integer here, leaves the old value and
			// hasValue unchanged.
			if ((value != null) && (value.getClass() == Float.class)) {
				this.value = ((Float) value).floatValue();
				this.hasValue = true;
			}
		}
	}

	static final class IntKeyframe extends Keyframe {
		int value;

		@Override
		public final Object clone() {
			Keyframe localIntKeyframe = new Keyframe.IntKeyframe(this.fraction, this.value);
			localIntKeyframe.interpolator = this.interpolator;
			return localIntKeyframe;
		}

		@Override
		public final Keyframe copy() {
			Keyframe localIntKeyframe = new Keyframe.IntKeyframe(this.fraction, this.value);
			localIntKeyframe.interpolator = this.interpolator;
			return localIntKeyframe;
		}

		IntKeyframe(float fraction, int value) {
			this.fraction = fraction;
			this.value = value;
			// Integer.TYPE is the primitive int class, matching float.class in the float kind.
			this.valueType = Integer.TYPE;
			this.hasValue = true;
		}

		IntKeyframe(float fraction) {
			this.fraction = fraction;
			this.valueType = Integer.TYPE;
		}

		@Override
		public final Object getValue() {
			return Integer.valueOf(this.value);
		}

		@Override
		public final void setValue(Object value) {
			if ((value != null) && (value.getClass() == Integer.class)) {
				this.value = ((Integer) value).intValue();
				this.hasValue = true;
			}
		}
	}

	static final class ObjectKeyframe extends Keyframe {
		private Object value;

		@Override
		public final Object clone() {
			Keyframe localObjectKeyframe = new Keyframe.ObjectKeyframe(this.fraction, this.value);
			localObjectKeyframe.interpolator = this.interpolator;
			return localObjectKeyframe;
		}

		@Override
		public final Keyframe copy() {
			Keyframe localObjectKeyframe = new Keyframe.ObjectKeyframe(this.fraction, this.value);
			localObjectKeyframe.interpolator = this.interpolator;
			return localObjectKeyframe;
		}

		ObjectKeyframe(float fraction, Object value) {
			this.fraction = fraction;
			this.value = value;
			this.hasValue = value != null;
			// A null value has no class to read, so the type falls back to Object.
			this.valueType = this.hasValue ? value.getClass() : Object.class;
		}

		@Override
		public final Object getValue() {
			return this.value;
		}

		@Override
		public final void setValue(Object value) {
			this.value = value;
			// valueType keeps whatever the constructor set.
			this.hasValue = value != null;
		}
	}
}
