package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;

public class WireTimestampTest {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** The wire formatter, built as BaseMessage.DTF is. */
    private static final DateFormatter DTF = DateTimeFormats.forPattern(PATTERN).withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter ORACLE = DateTimeFormat.forPattern(PATTERN).withZoneUTC();

    private static String print(long millis) {
        StringBuffer buffer = new StringBuffer(DTF.printer.estimatePrintedLength());
        DTF.printTo(buffer, new FixedInstant(millis));
        return buffer.toString();
    }

    @Test
    public void printsKnownInstantAndParsesItBack() {
        assertEquals("2014-05-13T16:53:20.123Z", print(1400000000123L));
        assertEquals(1400000000123L, DTF.parseMillis("2014-05-13T16:53:20.123Z"));
    }

    @Test
    public void refusesMalformedAndImpossibleTimestamps() {
        String[] bad = {"2014-02-30T10:00:00.000Z", "2013-02-29T10:00:00.000Z", "2014-13-01T10:00:00.000Z",
                "2014-05-13T24:00:00.000Z", "2014-05-13T16:53:20.123", "2014-05-13T16:53:2O.123Z", "garbage", ""};
        for (String text : bad) {
            try {
                DTF.parseMillis(text);
                fail("accepted " + text);
            } catch (IllegalArgumentException expected) {
            }
            try {
                ORACLE.parseMillis(text);
                fail("oracle accepted " + text);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
