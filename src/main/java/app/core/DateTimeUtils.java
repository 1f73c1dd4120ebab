/*
 * Supplies fallbacks so callers can pass null. A null instant means the current clock time with
 * the ISO chronology, a null chronology means ISO, and a null zone means the default zone. Every
 * member is static and the constructor is private.
 */
package app.core;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Defaults for the date-time classes: the clock, and ISO and the default zone where none is
 * given.
 */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getInstantMillis(SortableItem instant) {
        // A null instant reads the clock, so two calls with null can return different millis.
        return instant == null ? currentTimeMillis() : instant.getTimestamp();
    }

    public static Chronology getInstantChronology(SortableItem instant) {
        return getChronology(instant == null ? null : instant.getChronology());
    }

    public static Chronology getChronology(Chronology chronology) {
        return chronology == null ? ChronologyFactory.getIsoChronology() : chronology;
    }

    public static DateTimeZone getZone(DateTimeZone zone) {
        return zone == null ? DateTimeZone.getDefault() : zone;
    }

    public static DateFormatSymbols getDateFormatSymbols(Locale locale) {
        return DateFormatSymbols.getInstance(locale);
    }
}
