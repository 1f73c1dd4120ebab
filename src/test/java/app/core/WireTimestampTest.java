/*
 * Compares the app's copied date-time code with Joda-Time itself: wire printing and parsing,
 * refusal of impossible timestamps, fields filled from a starting instant, zone offsets around
 * daylight-saving transitions read from compiled zone data, and week-of-weekyear arithmetic.
 * Joda-Time's own formatters and fields act as the reference result in each check.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;

import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;

public class WireTimestampTest {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** The wire formatter, built as BaseMessage.DTF is. */
    private static final DateFormatter DTF = DateTimeFormats.forPattern(PATTERN).withZone(DateTimeZone.UTC);

    /**
     * Joda-Time's own formatter with the same pattern, used as the reference.
     */
    private static final DateTimeFormatter ORACLE = DateTimeFormat.forPattern(PATTERN).withZoneUTC();

    private static String print(long millis) {
        // estimatePrintedLength only sizes the buffer; the printer appends the fields of the
        // instant wrapped in FixedInstant.
        StringBuffer buffer = new StringBuffer(DTF.printer.estimatePrintedLength());
        DTF.printTo(buffer, new FixedInstant(millis));
        return buffer.toString();
    }

    @Test
    public void printsKnownInstantAndParsesItBack() {
        // Printing and parsing the same millis both ways shows the round trip keeps every field
        // down to the millisecond.
        assertEquals("2014-05-13T16:53:20.123Z", print(1400000000123L));
        assertEquals(1400000000123L, DTF.parseMillis("2014-05-13T16:53:20.123Z"));
    }

    @Test
    public void refusesMalformedAndImpossibleTimestamps() {
        // In order: a day past the month's end, a leap day in a common year, month 13, hour 24, no
        // trailing Z, a letter O in place of a zero, plain garbage and the empty string.
        String[] bad = {"2014-02-30T10:00:00.000Z", "2013-02-29T10:00:00.000Z", "2014-13-01T10:00:00.000Z",
                "2014-05-13T24:00:00.000Z", "2014-05-13T16:53:20.123", "2014-05-13T16:53:2O.123Z", "garbage", ""};
        for (String text : bad) {
            try {
                DTF.parseMillis(text);
                fail("accepted " + text);
            } catch (IllegalArgumentException expected) {
            }
            try {
                // Each input also goes to the reference, which confirms it is really invalid and
                // not only refused by the copy.
                ORACLE.parseMillis(text);
                fail("oracle accepted " + text);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void parsingKeepsTheStartingInstantAndFindsTheZonesOffsetAroundItsTransitions() throws Exception {
        // Fields the text lacks come from the starting instant: 16:53:20 on 2014-05-13 gives 16:30 that day.
        DateTimeParseBucket bucket = new DateTimeParseBucket(1400000000000L, ChronologyFactory.utc(), null, null, 2000);
        DateTimeFormats.forPattern("mm").parser.parseInto(bucket, "30", 0);
        // 1400000000000 − 1399998600000 = 1,400,000 ms, that is 23 min 20 s, so the seconds drop
        // to zero as the minute becomes 30.
        assertEquals(1399998600000L, bucket.parseMillis("30"));

        DateTimeZone berlin = ZoneDataReader.read(new DataInputStream(
                getClass().getResourceAsStream("/org/joda/time/tz/data/Europe/Berlin")), "Europe/Berlin");
        String pattern = "yyyy-MM-dd'T'HH:mm";
        DateFormatter local = DateTimeFormats.forPattern(pattern).withChronology(ChronologyFactory.utc().withZone(berlin));
        DateTimeFormatter oracle = DateTimeFormat.forPattern(pattern)
                .withZone(org.joda.time.DateTimeZone.forID("Europe/Berlin"));
        // These times lie on either side of the spring and autumn transitions, including the
        // repeated autumn hour, where the chosen offset must match the reference.
        for (String text : new String[] {"2014-03-30T01:30", "2014-03-30T03:30", "2014-10-26T01:30",
                "2014-10-26T02:30", "2014-10-26T03:30"}) {
            assertEquals(text, oracle.parseMillis(text), local.parseMillis(text));
        }
        try {
            // This local time does not exist because clocks skip that hour, so parsing must throw
            // rather than shift it.
            local.parseMillis("2014-03-30T02:30");
            fail("accepted a time in the spring gap");
        } catch (IllegalInstantException expected) {
        }
    }

    @Test
    public void weekOfWeekyearKnowsWeek53AndRoundsUpToTheNextMonday() {
        ChronologyFactory iso = ChronologyFactory.utc();
        WeekOfWeekyearField week = new WeekOfWeekyearField(iso, iso.weeks);
        org.joda.time.DateTimeField oracle = ISOChronology.getInstanceUTC().weekOfWeekyear();
        // 2015-12-31 and 2016-01-02 lie in week 53 of weekyear 2015; 2014-06-04 in a 52-week year.
        for (long instant : new long[] {1451563200000L, 1451736000000L, 1401883200000L}) {
            assertEquals(oracle.getMaximumValue(instant), week.getMaximumValue(instant));
            assertEquals(oracle.roundCeiling(instant), week.roundCeiling(instant));
            assertEquals(oracle.set(instant, 52), week.set(instant, 52));
        }
        // Week 53 is set only on the instant in the 53-week year, the one year where it is a valid
        // value.
        assertEquals(oracle.set(1451563200000L, 53), week.set(1451563200000L, 53));
    }
}
