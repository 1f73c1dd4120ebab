/*
 * Abstract read, write, text and rounding operations for a single calendar field on millisecond
 * instants. The concrete methods derive ceiling rounding and the remainder from roundFloor and
 * add. By default a field is neither lenient nor leap.
 */
package app.core;

import java.util.Locale;

/**
 * One field of a date-time, such as the month of the year, read from and set on millis.
 */
public abstract class DateTimeField {
    public abstract DateTimeFieldType getType();
    public abstract String getName();
    public abstract boolean isSupported();
    public abstract int get(long instant);
    public abstract String getAsText(long instant, Locale locale);
    public abstract String getAsIntText(int fieldValue, Locale locale);
    public abstract String getAsShortText(long instant, Locale locale);
    public abstract String getAsShortIntText(int fieldValue, Locale locale);
    public abstract long add(long instant, int value);
    public abstract long add(long instant, long value);
    public abstract long set(long instant, int value);
    public abstract long set(long instant, String text, Locale locale);
    public abstract DurationField getDurationField();
    public abstract DurationField getRangeDurationField();
    public abstract int getMinimumValue();
    public abstract int getMaximumValue();
    public abstract int getMaximumValue(long instant);
    public abstract int getMaximumTextLength(Locale locale);
    public abstract long roundFloor(long instant);

    public boolean isLenient(long instant) {
        return false;
    }

    public boolean isLeap(long instant) {
        return false;
    }

    public DurationField getLeapDurationField() {
        return null;
    }

    public long roundCeiling(long instant) {
        long floor = roundFloor(instant);
        // An instant already on a boundary is its own ceiling; otherwise one unit is added to the
        // floor. For hours, 10:15 floors to 10:00 and ceils to 11:00.
        return floor == instant ? floor : add(floor, 1);
    }

    public long getRemainder(long instant) {
        // For hours, 10:15 leaves 15 minutes, or 900000 millis.
        return instant - roundFloor(instant);
    }
}
