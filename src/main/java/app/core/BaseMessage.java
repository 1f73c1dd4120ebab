/*
 * Abstract base for messages that Jackson writes with a "stanza" type property, holding an id,
 * sender, recipient and a millisecond timestamp. Each new instance gets a random UUID, the current
 * username and the current time. The timestamp goes out as text in the DTF pattern through
 * getTimestamp and comes back through setTimestamp, which calls parseTimestamp and its looser
 * fallback patterns. registerTypes ties three subclasses to type names built by decrypt from
 * keyBytes. save inserts the row from contentValues through a ContentResolver fetched by
 * reflection and returns the new row id.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.alvatro.cyfr.models.User;

import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The concrete class is named in the "stanza" property, so reading JSON back by name needs the
 * names that registerTypes registers on the shared mapper.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "stanza")
public abstract class BaseMessage {

    public static final String _ID = "_id";
    public static final String TO = "chatto";
    public static final String FROM = "chatfrom";
    public static final String TIMESTAMP = "timestamp";

    protected String mId;
    protected String mTo;
    protected String mFrom;
    protected long mTimestamp;

    /**
     * Read only by decrypt and by the argument expressions in registerTypes and save.
     */
    private static final byte[] keyBytes = {
        37, 84, -1, -110, -16, 0, -22, -8, 10, -14, -6, -10, 5, -22, 6, -17, 3, -10, -21,
        2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4
    };

    private static int keyOffset = 9;

    /**
     * Epoch millis do not depend on a zone, so the UTC conversion leaves the stored value equal to
     * the current instant.
     */
    public BaseMessage() {
        mId = UUID.randomUUID().toString();
        mFrom = User.getUsername();
        DateTime date = new DateTime();
        mTimestamp = date.withZone(DateTimeZone.UTC).millis;
    }

    /**
     * Each name comes from decrypt, with arguments taken from keyOffset and keyBytes, so changing
     * either table changes the registered type names.
     */
    public static void registerTypes() {
        int offset;
        byte count;
        MainApplication.getMapper()
                .registerSubtypes(new NamedType(ChatMessage.class, decrypt(offset = keyOffset + 3, offset + 1, -keyBytes[4])),
                        new NamedType(HistoryRequest.class, decrypt(-keyBytes[7],
                                -keyBytes[9],
                                -keyBytes[18])),
                        new NamedType(TypedMessage.class,
                                decrypt(keyOffset | 6, count = keyBytes[29], count | 8)));
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getTo() {
        return mTo;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * Both parsing and printing use this UTC pattern, so getTimestamp output parses back exactly
     * through the first stage of parseTimestamp.
     */
    public static final DateFormatter DTF = DateTimeFormats
            .forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(DateTimeZone.UTC);

    /**
     * Tried in this order only after DTF fails, so the first pattern that matches wins.
     */
    private static final String[] FALLBACKS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm'Z'",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd"
    };

    /**
     * Tries DTF first, then each fallback in turn, and returns 0 when nothing parses, so a bad
     * string gives the epoch instead of an error.
     */
    public static long parseTimestamp(String timestamp) {
        BaseInstant date = null;
        try {
            DateFormatter formatter = DTF;
            DateTimeParser parser = formatter.parser;
            if (parser == null) {
                throw new UnsupportedOperationException("Parsing not supported");
            }
            Chronology chronology = formatter.selectChronology(null);
            DateTimeParseBucket bucket = new DateTimeParseBucket(0L, chronology, formatter.locale,
                    formatter.pivotYear, formatter.defaultYear);
            // A negative return is the bitwise complement of the failure position.
            int position = parser.parseInto(bucket, timestamp, 0);
            if (position >= 0) {
                // only a fully consumed input counts as a successful parse
                if (position >= timestamp.length()) {
                    long millis = bucket.parseMillis(timestamp);
                    if (formatter.offsetParsed && bucket.offset != null) {
                        chronology = chronology.withZone(DateTimeZone.forOffsetMillis(bucket.offset.intValue()));
                    } else if (bucket.zone != null) {
                        chronology = chronology.withZone(bucket.zone);
                    }
                    BaseInstant parsed = new DateTime(millis, chronology);
                    if (formatter.zone != null) {
                        Chronology zoned = DateTimeUtils.getChronology(parsed.chronology.withZone(formatter.zone));
                        parsed = zoned == parsed.chronology ? parsed : new DateTime(parsed.millis, zoned);
                    }
                    date = parsed;
                }
            } else {
                // Recovers the failure index only for the error message, which the catch below
                // then discards.
                position = ~position;
            }
            if (date == null) {
                throw new IllegalArgumentException(FormatUtils.createErrorMessage(timestamp, position));
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            if (date != null) {
                return date.millis;
            }

            for (String format : FALLBACKS) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The ParsePosition overload returns null rather than throwing on failure, and it
                // accepts a match on a prefix, so the last pattern matches any input that starts
                // with a date.
                Date parsed = sdf.parse(timestamp, new ParsePosition(0));

                if (parsed != null) {
                    return parsed.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = parseTimestamp(timestamp);
    }

    /**
     * Throws UnsupportedOperationException if DTF has no printer; otherwise renders mTimestamp in
     * UTC.
     */
    public String getTimestamp() {
        DateFormatter formatter = DTF;
        DateTime instant = new DateTime(mTimestamp);
        DateTimePrinter printer = formatter.printer;
        if (printer == null) {
            throw new UnsupportedOperationException("Printing not supported");
        }
        StringBuffer buffer = new StringBuffer(printer.estimatePrintedLength());
        formatter.printTo(buffer, instant);
        return buffer.toString();
    }

    /**
     * Hidden from JSON so that only the string form of the timestamp is serialized.
     */
    @JsonIgnore
    public long getTimestampInMillis() {
        return mTimestamp;
    }

    @JsonIgnore
    public void setTimestampInMillis(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * The base version returns null, and save hands that result to insert unchanged.
     */
    public ContentValues contentValues() {
        return null;
    }

    /**
     * Errors from the reflective lookup are rethrown as their cause. If the insert yields a URI
     * without a parsable id, the stack trace is printed and -1 is returned.
     */
    public int save(Context context, Uri uri) throws Throwable {
        ContentValues values = contentValues();
        ContentResolver resolver;
        try {
            byte seed = keyBytes[5];
            // Loads a class by the name that decrypt builds with all three arguments set to
            // keyBytes[5], then calls its public no-argument getContentResolver on the context.
            Class<?> wrapper = Class.forName(
                    decrypt(seed, seed, seed));
            Method getResolver = wrapper.getMethod(
                    "getContentResolver");
            resolver = (ContentResolver) getResolver.invoke(context);
        } catch (Throwable e) {
            throw e.getCause();
        }
        Uri insertedUri = resolver.insert(uri, values);
        try {
            return (int) ContentUris.parseId(insertedUri);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Serializes the argument, not this instance, and returns null if the mapper fails.
     */
    public String toJSON(BaseMessage message) {
        String output = null;
        try {
            output = MainApplication.getMapper().writeValueAsString(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public abstract void handle();

    // Decodes a string stored in keyBytes.
    private static String decrypt(int id, int c, int l) {
        byte[] data = keyBytes;
        // Builds a string of 23 - l bytes. The first byte is id + 97, and each later byte is the
        // previous one minus data[index] minus 8, where index starts at 18 - c and moves forward
        // one per byte.
        int value = id + 97;
        int length = 23 - l;
        int index = 18 - c;
        int pos = 0;
        byte[] result = new byte[length];
        if (data == null) {
            value = length - index++ - 8;
        }
        while (true) {
            result[pos++] = (byte) value;
            if (pos == length) {
                return new String(result, 0);
            }
            // The caller's arguments must keep index inside keyBytes for all length - 1 steps, or
            // this read throws ArrayIndexOutOfBoundsException.
            byte step = data[index];
            index++;
            value = value - step - 8;
        }
    }
}
