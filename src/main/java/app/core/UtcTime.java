package app.core;

import android.text.format.Time;

/**
 * A Time in the given zone, set to now when constructed. The activity or helper is only stored.
 */
final class UtcTime extends Time {
	private AutoResponseActivity activity;
	private DatabaseHelper helper = null;

	UtcTime(AutoResponseActivity activity, String timezone) {
		super(timezone);
		this.activity = activity;
		this.setToNow();
	}

	UtcTime(DatabaseHelper helper, String timezoneId) {
		super(timezoneId);
		this.helper = helper;
		setToNow();
	}
}
