/*
 * Three singleton markers, compared by identity in getField to pick a chronology's weeks, days or
 * millis duration.
 */
package app.core;

/**
 * Names a duration field; getField finds it in a chronology.
 */
public final class DurationFieldType {
    private static final DurationFieldType MILLIS = new DurationFieldType();
    private static final DurationFieldType WEEKS = new DurationFieldType();
    private static final DurationFieldType DAYS = new DurationFieldType();

    public static DurationFieldType millis() {
        return MILLIS;
    }

    public static DurationFieldType weeks() {
        return WEEKS;
    }

    public static DurationFieldType days() {
        return DAYS;
    }

    public DurationField getField(Chronology chronology) {
        // Any instance other than WEEKS and DAYS, which can only be MILLIS, gets the millis
        // duration.
        return this == WEEKS ? chronology.getWeeksDuration()
                : this == DAYS ? chronology.getDaysDuration() : chronology.getMillisDuration();
    }
}
