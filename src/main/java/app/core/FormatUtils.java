/*
 * Builds the message for a parse failure at a given position, shortening long text.
 */
package app.core;

/**
 * Messages for text a formatter could not parse.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    public static String createErrorMessage(String text, int errorPos) {
        // Text longer than errorPos plus 35 is cut to errorPos plus 32 characters and "...". With
        // errorPos 10 and 60 characters, 42 are kept.
        String sample = text.length() <= errorPos + 35 ? text : text.substring(0, errorPos + 32) + "...";
        if (errorPos <= 0) {
            return "Invalid format: \"" + sample + '"';
        }
        if (errorPos >= text.length()) {
            return "Invalid format: \"" + sample + "\" is too short";
        }
        return "Invalid format: \"" + sample + "\" is malformed at \"" + sample.substring(errorPos) + '"';
    }
}
