package app.core;

import java.util.Locale;

/**
 * Prints a date-time from local millis and a UTC chronology.
 */
public interface DateTimePrinter {
    int estimatePrintedLength();

    void print(StringBuffer buf, long instantLocal, Chronology chrono, int offset, DateTimeZone zone, Locale locale);
}
