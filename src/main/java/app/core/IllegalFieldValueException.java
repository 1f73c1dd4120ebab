package app.core;

/**
 * A field value out of range or not understood. The message may be prefixed by the parser.
 */
public class IllegalFieldValueException extends IllegalArgumentException {
    String message;

    public IllegalFieldValueException(DateTimeFieldType type, String value) {
        this.message = "Value \"" + value + "\" for " + type + " is not supported";
    }

    public IllegalFieldValueException(DateTimeFieldType type, Number value, Number lower, Number upper) {
        this.message = "Value " + value + " for " + type + " must be in the range [" + lower + ',' + upper + ']';
    }

    @Override
    public String getMessage() {
        return message;
    }
}
