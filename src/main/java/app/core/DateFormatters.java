package app.core;

/**
 * Four shared formatters of the ISO shape, in UTC: date and time with milliseconds (the wire
 * form), date, time, and date and time.
 */
public final class DateFormatters {

    public static DateFormatter firstFactory() {
        return DateTimeFormats.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);
    }

    public static DateFormatter secondFactory() {
        return DateTimeFormats.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
    }

    public static DateFormatter thirdFactory() {
        return DateTimeFormats.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    }

    public static DateFormatter fourthFactory() {
        return DateTimeFormats.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(DateTimeZone.UTC);
    }
}
