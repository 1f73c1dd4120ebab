package app.core;

import android.text.format.Time;

/**
 * A Time in the given zone, set to now when constructed. The activity is only stored.
 */
final class UtcTime extends Time {
	private AutoResponseActivity activity;

	UtcTime(AutoResponseActivity activity, String timezone) {
		super(timezone);
		this.activity = activity;
		this.setToNow();
	}
}
