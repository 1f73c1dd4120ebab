/*
 * A lifecycle task that starts the presenter's host, bundled with two static helpers: a
 * month-length lookup keyed by Calendar month constants and a builder for a pulsing scale
 * animation.
 */
package app.core;

import android.view.View;

import java.util.Calendar;

public final class DatePickerUtils implements LifecycleTasks.Task {
	private DelegateLifecycle.Presenter presenter;

	public DatePickerUtils() {
	}

	public DatePickerUtils(DelegateLifecycle.Presenter presenter) {
		this.presenter = presenter;
	}


	/**
	 * Values outside the twelve Calendar month constants throw. February follows the leap-year
	 * test, so year 100 gives 28 and year 400 gives 29.
	 */
	public static int daysInMonth(int month, int year) {
		switch (month) {
			default:
				throw new IllegalArgumentException("Invalid Month");
			case Calendar.JANUARY:
			case Calendar.MARCH:
			case Calendar.MAY:
			case Calendar.JULY:
			case Calendar.AUGUST:
			case Calendar.OCTOBER:
			case Calendar.DECEMBER:
				return 31;
			case Calendar.FEBRUARY: // 1
				// Gregorian leap-year rule
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
					return 29;
				}
				return 28;
			case Calendar.APRIL:
			case Calendar.JUNE:
			case Calendar.SEPTEMBER:
			case Calendar.NOVEMBER:
				return 30;
		}
	}

	/**
	 * Both axes share the same keyframes: 1 at the start, scaleX at 0.275, scaleY at 0.69, then
	 * back to 1. Over 544 ms the first peak lands near 150 ms.
	 */
	public static ObjectAnimator createPulseAnimator(View view, float scaleX, float scaleY) {
		Keyframe.FloatKeyframe k0 = new Keyframe.FloatKeyframe(0f, 1f);
		Keyframe.FloatKeyframe k1 = new Keyframe.FloatKeyframe(0.275f, scaleX);
		Keyframe.FloatKeyframe k2 = new Keyframe.FloatKeyframe(0.69f, scaleY);
		Keyframe.FloatKeyframe k3 = new Keyframe.FloatKeyframe(1f, 1f);

		PropertyValuesHolder scaleXValuesHolder = PropertyValuesHolder.ofKeyframe("scaleX", new Keyframe[]{k0, k1, k2, k3});
		PropertyValuesHolder scaleYValuesHolder = PropertyValuesHolder.ofKeyframe("scaleY", new Keyframe[]{k0, k1, k2, k3});
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, new PropertyValuesHolder[]{scaleXValuesHolder, scaleYValuesHolder});
		animator.setDuration(544L);

		return animator;
	}


	@Override
	public final int getType() {
		return 3;
	}

	@Override
	public final void run() {
		// presenter is set only by the one-argument constructor, so that constructor must be the
		// one used before run.
		this.presenter.host.start();
	}
}
