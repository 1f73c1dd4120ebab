package app.core;

import java.util.Locale;

/**
 * A formatter for printing and parsing date-times.
 */
public final class DateFormatter {

    /** The internal printer used to output the datetime. */
    public final DateTimePrinter printer;
    /** The internal parser used to parse the datetime. */
    public final DateTimeParser parser;
    
    /** The locale to use for printing and parsing. */
    public final Locale locale;
    /** Whether the offset is parsed. */
    public final boolean offsetParsed;
    /** The chronology to use as an override. */
    private final Chronology chronology;
    /** The zone to use as an override. */
    public final DateTimeZone zone;
    /** The pivot year to use for parsing. */
    public final Integer pivotYear;
    /** The default year used for parsing. */
    public final int defaultYear;

    /**
     * Creates a new instance of a formatter from a printer and parser.
     * 
     * @param printer  the printer to use, null means unable to print
     * @param parser  the parser to use, null means unable to parse
     */
    public DateFormatter(DateTimePrinter printer, DateTimeParser parser) {
        super();
        this.printer = printer;
        this.parser = parser;
        this.locale = null;
        this.offsetParsed = false;
        this.chronology = null;
        this.zone = null;
        this.pivotYear = null;
        // Year 2000 is handed to the parse bucket when no other default year is set.
        this.defaultYear = 2000;
    }

    /**
     * Constructor.
     */
    private DateFormatter(
            DateTimePrinter printer, DateTimeParser parser,
            Locale locale, boolean offsetParsed,
            Chronology chronology, DateTimeZone zone,
            Integer pivotYear, int defaultYear) {
        super();
        this.printer = printer;
        this.parser = parser;
        this.locale = locale;
        this.offsetParsed = offsetParsed;
        this.chronology = chronology;
        this.zone = zone;
        this.pivotYear = pivotYear;
        this.defaultYear = defaultYear;
    }

    /**
     * Creates a new formatter with the specified chronology.
     * <p>
     * This returns a formatter with similar state to this formatter but
     * with the chronology as specified.
     *
     * @param chrono  the chronology to use
     * @return the new formatter
     */
    public DateFormatter withChronology(Chronology chrono) {
        // Compares by identity, so an equal but distinct chronology still creates a new formatter.
        if (this.chronology == chrono) {
            return this;
        }
        return new DateFormatter(printer, parser, locale, offsetParsed,
                chrono, zone, pivotYear, defaultYear);
    }

    /**
     * Creates a new formatter with the specified zone; offset parsing is turned off.
     *
     * @param zone  the zone to use
     * @return the new formatter
     */
    public DateFormatter withZone(FixedZone zone) {
        if (this.zone == zone) {
            return this;
        }
        // Setting a zone always turns offset parsing off.
        return new DateFormatter(printer, parser, locale, false,
                chronology, zone, pivotYear, defaultYear);
    }

    /**
     * Prints a date-time to a <code>StringBuffer</code>.
     *
     * @param buf  the buffer to format into
     * @param instant  the date-time
     */
    public void printTo(StringBuffer buf, AbstractInstant instant) {
        long instantMillis = DateTimeUtils.getInstantMillis(instant);
        Chronology chrono = DateTimeUtils.getInstantChronology(instant);
        // The printer field is read once into a local, and that local is both checked for null and
        // used.
        DateTimePrinter printer = this.printer;
        if (printer == null) {
            throw new UnsupportedOperationException("Printing not supported");
        }
        
        chrono = selectChronology(chrono);

        DateTimeZone zone = chrono.getZone();
        int offset = zone.getOffset(instantMillis);
        // Example: offset 3600000 (+1h) turns instant 0 into local 3600000.
        long instantLocal = instantMillis + offset;
        // overflow only possible if min/max and around UTC
        if ((instantMillis ^ instantLocal) < 0 && (offset ^ instantMillis) >= 0) {
            zone = DateTimeZone.UTC;
            offset = 0;
            instantLocal = instantMillis;
        }
        // Receives local millis with a UTC chronology so fields come straight from the local
        // value. Offset and zone are still passed for printing them.
        printer.print(buf, instantLocal, chrono.withUtc(), offset, zone, locale);
    }

    /**
     * Parses a date-time from the given text, returning the number of milliseconds
     * since the epoch, 1970-01-01T00:00:00Z.
     * 
     * @param text   text to parse
     * @return milliseconds since the epoch, 1970-01-01T00:00:00Z
     * @throws IllegalArgumentException if the text to parse is invalid
     * @throws UnsupportedOperationException if parsing is not supported
     */
    public long parseMillis(String text) {
        DateTimeParser parser = this.parser;
        if (parser == null) {
            throw new UnsupportedOperationException("Parsing not supported");
        }
        Chronology chrono2 = selectChronology(chronology);
        DateTimeParseBucket bucket = new DateTimeParseBucket(
                0, chrono2, locale, pivotYear, defaultYear);
        // A negative result is the bitwise complement of the failure position. For example, -4
        // means position 3.
        int newPos = parser.parseInto(bucket, text, 0);
        if (newPos >= 0) {
            // Parsing counts as successful only if it consumed the whole text. Trailing characters
            // give an error at newPos.
            if (newPos >= text.length()) {
                // Completed parsing to the correct position.
                return bucket.parseMillis(text);
            }
        } else {
            newPos = ~newPos;
        }
        throw new IllegalArgumentException(FormatUtils.createErrorMessage(text, newPos));
    }

    /**
     * Determines the chronology to use, applying the override chronology and zone if set.
     *
     * @param chrono  the chronology to use as a base
     * @return the selected chronology
     */
    public Chronology selectChronology(Chronology chrono) {
        // The override chronology replaces the base one, then the override zone is applied on top.
        // When both are set, the zone wins over the chronology's own zone.
        chrono = DateTimeUtils.getChronology(chrono);
        if (chronology != null) {
            chrono = chronology;
        }
        if (zone != null) {
            chrono = chrono.withZone(zone);
        }
        return chrono;
    }

}
