package app.core;

/**
 * Four shared formatters of the ISO shape, in UTC: date and time with milliseconds (the wire
 * form), date, time, and date and time.
 */
public final class DateFormatters {

    public static DateFormatter dateTime() {
        return DateTimeFormats.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);
    }

    public static DateFormatter date() {
        return DateTimeFormats.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
    }

    public static DateFormatter hourMinuteSecond() {
        return DateTimeFormats.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    }

    public static DateFormatter dateHourMinuteSecond() {
        return DateTimeFormats.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(DateTimeZone.UTC);
    }
}
