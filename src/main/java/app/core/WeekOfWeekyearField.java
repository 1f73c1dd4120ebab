/*
 * Date-time field for the week number within a week-based year, with the week and year arithmetic
 * left to CalendarChronology. Values run from 1 to 53. The maximum for a given instant is the
 * number of whole weeks between the start of its weekyear's first week and the start of the next
 * weekyear's first week.
 */
package app.core;

final class WeekOfWeekyearField extends UnitDateTimeField {
	private final CalendarChronology chronology;

	WeekOfWeekyearField(CalendarChronology chronology, TimeDurationField durationField) {
		super(DateTimeFieldType.weekOfWeekyear(), durationField);
		this.chronology = chronology;
	}

	public final int get(long instant) {
		return chronology.getWeekOfWeekyear(instant, chronology.getYear(instant));
	}

	public final TimeDurationField getRangeDurationField() {
		return this.chronology.weeks;
	}

	// Week boundaries are offset by three days from the epoch
	public final long roundFloor(long instant) {
		// 259200000 ms is three days. The instant is shifted forward before the parent rounds and
		// shifted back afterwards, so rounding steps line up with the offset week boundaries.
		return super.roundFloor(instant + 259200000L) - 259200000L;
	}

	public final long roundCeiling(long instant) {
		return super.roundCeiling(instant + 259200000L) - 259200000L;
	}

	public final int getMinimumValue() {
		return 1;
	}

	public final int getMaximumValue() {
		return 53;
	}

	public final int getMaximumValue(long instant) {
		CalendarChronology chrono = this.chronology;
		// The Thursday of the instant's week lies in its weekyear
		int year = chrono.getYear(roundFloor(instant) + 259200000L);
		long yearStartMillis = chrono.getFirstWeekMillis(year);
		long yearEndMillis = chrono.getFirstWeekMillis(year + 1);
		// 604800000 ms is one week
		return (int) ((yearEndMillis - yearStartMillis) / 604800000L);
	}

	protected final int getMaximumValue(long instant, int value) {
		// Values up to 52 fit every weekyear, so only a larger value needs the per-year maximum;
		// otherwise 52 is returned.
		if (value > 52) {
			return getMaximumValue(instant);
		}
		return 52;
	}
}
