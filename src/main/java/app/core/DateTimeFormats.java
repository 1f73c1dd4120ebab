/*
 * Turns a date pattern into one object that both prints and parses, and wraps it in a
 * DateFormatter as both printer and parser. The pattern is split once into tokens: runs of one
 * letter with their length, and literal text. Printing walks the tokens and appends literals or
 * field values read from the chronology. Parsing walks the same tokens, matches literals, reads
 * digits into the bucket, and reports failure as the complement of the position where it stopped.
 */
package app.core;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds formatters from patterns. Supported: y (year, at least as many digits as letters, signed),
 * M d H m s (up to two digits, padded to the letter count when printed), S (fraction of second),
 * quoted text and other symbols as literals.
 */
public final class DateTimeFormats {
    private DateTimeFormats() {
    }

    public static DateFormatter forPattern(String pattern) {
        Pattern p = new Pattern(pattern);
        return new DateFormatter(p, p);
    }

    private static final class Pattern implements DateTimePrinter, DateTimeParser {
        /** Letter tokens hold the letter and its count; literal tokens hold the text. */
        private final ArrayList<Object> tokens = new ArrayList<Object>();
        private final int length;

        Pattern(String pattern) {
            int i = 0;
            while (i < pattern.length()) {
                char c = pattern.charAt(i);
                int end = i + 1;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    // Consumes the whole run of one letter, so "yyyy" gives the token {'y', 4}.
                    while (end < pattern.length() && pattern.charAt(end) == c) {
                        end++;
                    }
                    if ("yMdHmsS".indexOf(c) < 0) {
                        // Letters outside the supported set, such as 'h', fail when the formatter
                        // is built rather than when it prints.
                        throw new IllegalArgumentException("Illegal pattern component: " + pattern.substring(i, end));
                    }
                    tokens.add(new int[]{c, end - i});
                } else if (c == '\'') {
                    StringBuilder text = new StringBuilder();
                    // Two quotes in a row outside quoted text stand for one literal quote.
                    if (end < pattern.length() && pattern.charAt(end) == '\'') {
                        text.append('\'');
                        end++;
                    } else {
                        // Inside quotes, '' stands for one quote.
                        while (end < pattern.length()) {
                            if (pattern.charAt(end) == '\'') {
                                if (end + 1 < pattern.length() && pattern.charAt(end + 1) == '\'') {
                                    end++;
                                } else {
                                    break;
                                }
                            }
                            text.append(pattern.charAt(end++));
                        }
                        // Skips the closing quote; an unclosed quote takes the rest of the pattern
                        // as text.
                        end++;
                    }
                    tokens.add(text.toString());
                } else {
                    // Any other character becomes a one-character literal, such as '-' or ':'.
                    tokens.add(String.valueOf(c));
                }
                i = end;
            }
            // A size hint only: the 28-character wire pattern gives 32.
            length = pattern.length() + 4;
        }

        private static DateTimeFieldType type(char letter) {
            switch (letter) {
                case 'y': return DateTimeFieldType.year();
                case 'M': return DateTimeFieldType.monthOfYear();
                case 'd': return DateTimeFieldType.dayOfMonth();
                case 'H': return DateTimeFieldType.hourOfDay();
                case 'm': return DateTimeFieldType.minuteOfHour();
                case 's': return DateTimeFieldType.secondOfMinute();
                default: return DateTimeFieldType.millisOfSecond();
            }
        }

        @Override
        public int estimatePrintedLength() {
            return length;
        }

        @Override
        public void print(StringBuffer buf, long instantLocal, Chronology chrono, int offset, DateTimeZone zone, Locale locale) {
            for (Object token : tokens) {
                if (token instanceof String) {
                    buf.append((String) token);
                    continue;
                }
                char letter = (char) ((int[]) token)[0];
                int count = ((int[]) token)[1];
                long value = type(letter).getField(chrono).get(instantLocal);
                if (letter == 'S') {
                    // The fraction of the second, cut to count digits.
                    value = value * (long) Math.pow(10, count) / 1000;
                }
                if (value < 0) {
                    buf.append('-');
                    value = -value;
                }
                String digits = Long.toString(value);
                // Pads with zeros up to the letter count and never cuts longer values: month 3
                // with "MM" prints "03", year 12345 with "yyyy" prints "12345", and year -5 prints
                // "-0005".
                for (int pad = digits.length(); pad < count; pad++) {
                    buf.append('0');
                }
                buf.append(digits);
            }
        }

        @Override
        public int parseInto(DateTimeParseBucket bucket, String text, int position) {
            for (Object token : tokens) {
                if (token instanceof String) {
                    String literal = (String) token;
                    // Literals match regardless of case, so "t" is accepted for "T".
                    if (!text.regionMatches(true, position, literal, 0, literal.length())) {
                        // The complement is negative, which marks failure and still tells the
                        // caller where it happened.
                        return ~position;
                    }
                    position += literal.length();
                    continue;
                }
                char letter = (char) ((int[]) token)[0];
                int count = ((int[]) token)[1];
                // Digit limits: up to 9 for the year, at most the letter count for fractions, and
                // at least 2 for the others, so "M" still reads "12".
                int max = letter == 'y' ? 9 : letter == 'S' ? count : Math.max(count, 2);
                int start = position;
                boolean negative = false;
                // A sign is taken only before the year and only when a digit follows it, so a lone
                // '-' fails as no digits.
                if (letter == 'y' && position + 1 < text.length() && (text.charAt(position) == '-' || text.charAt(position) == '+')
                        && Character.isDigit(text.charAt(position + 1))) {
                    negative = text.charAt(position) == '-';
                    start = ++position;
                }
                long value = 0;
                while (position < text.length() && position - start < max && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
                    value = value * 10 + text.charAt(position++) - '0';
                }
                int digits = position - start;
                if (digits == 0) {
                    return ~position;
                }
                if (letter == 'S') {
                    // Scales the fraction to millis by the digits actually read: "4" gives 400,
                    // "45" gives 450, "456" gives 456.
                    value = value * 1000 / (long) Math.pow(10, digits);
                }
                if (value > Integer.MAX_VALUE) {
                    return ~start;
                }
                bucket.saveField(new DateTimeParseBucket.SavedField(type(letter).getField(bucket.chronology),
                        (int) (negative ? -value : value)));
            }
            return position;
        }
    }
}
