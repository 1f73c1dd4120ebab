package app.core;

/**
 * Parses text into a bucket. Returns the new position, or the complement (~) of the position where
 * parsing failed.
 */
public interface DateTimeParser {
    int parseInto(DateTimeParseBucket bucket, String text, int position);
}
