/*
 * Abstract calendar-system contract. withZone and withUtc return a chronology bound to another
 * zone, and getZone reports the current one. The other getters expose one DurationField per unit,
 * from millis to eras, and one DateTimeField per calendar component, including clock-hour,
 * weekyear and zone-offset fields. Every member is abstract, so a concrete subclass must supply
 * each one.
 */
package app.core;

public abstract class Chronology {
    /**
     * DateTime.withZone compares getZone against the normalized zone before calling this, so an
     * implementation is not asked for the zone it already has.
     */
    public abstract Chronology withZone(DateTimeZone zone);
    public abstract DateTimeZone getZone();
    public abstract Chronology withUtc();

    /**
     * Duration getters come one per unit and are separate from the field getters below, which
     * return DateTimeField instead of DurationField.
     */
    public abstract DurationField getSecondsDuration();
    public abstract DurationField getMinutesDuration();
    public abstract DurationField getHoursDuration();
    public abstract DurationField getDaysDuration();

    public abstract DurationField getMillisDuration();
    public abstract DurationField getEraDuration();
    public abstract DurationField getWeeksDuration();
    public abstract DurationField getMonthsDuration();
    public abstract DurationField getYearsDuration();
    public abstract DurationField getHalfdaysDuration();
    public abstract DurationField getCenturiesDuration();
    public abstract DurationField getWeekyearsDuration();

    /**
     * Field getters return one DateTimeField per component of an instant, covering parts of the
     * second, minute, hour, day, week, month, year, century and era.
     */
    public abstract DateTimeField getMillisOfSecondField();
    public abstract DateTimeField getSecondOfMinuteField();

    public abstract DateTimeField getMinuteOfHourField();
    public abstract DateTimeField getHalfdayOfDayField();
    public abstract DateTimeField getClockhourOfHalfdayField();

    public abstract DateTimeField getHourOfDayField();
    public abstract DateTimeField getSecondOfDayField();
    public abstract DateTimeField getMinuteOfDayField();
    public abstract DateTimeField getDayOfYearField();

    public abstract DateTimeField getDayOfMonthField();

    public abstract DateTimeField getDayOfWeekField();

    public abstract DateTimeField getEraField();

    public abstract DateTimeField getWeekOfWeekyearField();
    public abstract DateTimeField getWeekyearField();
    public abstract DateTimeField getWeekyearOfCenturyField();

    public abstract DateTimeField getCenturyOfEraField();
    public abstract DateTimeField getMonthOfYearField();
    public abstract DateTimeField getYearOfEraField();
    public abstract DateTimeField getYearField();
    public abstract DateTimeField getYearOfCenturyField();

    public abstract DateTimeField getMillisOfDayField();
    public abstract DateTimeField getClockhourOfDayField();
    public abstract DateTimeField getZoneOffsetField();
}
