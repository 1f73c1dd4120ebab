/*
 * Provides default behaviour for a date-time field that always reports itself supported, building
 * text, parsing, addition and flooring on five abstract operations: get, set, getRemainder,
 * getMaximumValue and getDurationField. Text output formats the value from get as a decimal
 * integer, short text falls back to full text, and parsed text is converted to an int and handed
 * to set. Addition is delegated to the duration field, and flooring subtracts the remainder from
 * the instant.
 */
package app.core;

import java.util.Locale;

public abstract class BaseDateTimeField extends DateTimeField {

    final DateTimeFieldType type;

    /**
     * A non-null type is required because getName, toString and parse errors all dereference it.
     */
    public BaseDateTimeField(DateTimeFieldType type) {
        if (type == null) {
            throw new IllegalArgumentException("The type must not be null");
        }
        this.type = type;
    }

    @Override
    public final DateTimeFieldType getType() {
        return this.type;
    }

    @Override
    public final String getName() {
        return this.type.name;
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public String getAsText(long instant, Locale locale) {
        return getAsIntText(get(instant), locale);
    }

    @Override
    public String getAsIntText(int fieldValue, Locale locale) {
        return Integer.toString(fieldValue);
    }

    @Override
    public String getAsShortText(long instant, Locale locale) {
        return getAsShortIntText(get(instant), locale);
    }

    @Override
    public String getAsShortIntText(int fieldValue, Locale locale) {
        // Short text is the same as full text unless a subclass overrides one of them.
        return getAsIntText(fieldValue, locale);
    }

    @Override
    public long add(long instant, int value) {
        return getDurationField().add(instant, value);
    }

    @Override
    public long add(long instant, long value) {
        return getDurationField().add(instant, value);
    }

    @Override
    public long set(long instant, String text, Locale locale) {
        return set(instant, parseInteger(text, locale));
    }

    public int parseInteger(String text, Locale locale) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "abc" or an empty string is reported with this field's type
            // and the rejected text instead of a NumberFormatException.
            throw new IllegalFieldValueException(this.type, text);
        }
    }

    @Override
    public boolean isLenient(long instant) {
        return false;
    }

    @Override
    public DurationField getRangeDurationField() {
        return null;
    }

    @Override
    public int getMaximumValue(long instant) {
        return getMaximumValue();
    }

    @Override
    public int getMaximumTextLength(Locale locale) {
        // Width depends only on the largest value: a maximum of 59 gives 2 and 999 gives 3.
        // Negative or larger maxima fall through to the string length, so -5 gives 2, counting the
        // sign.
        int max = getMaximumValue();
        if (max >= 0) {
            if (max < 10) {
                return 1;
            }
            if (max < 100) {
                return 2;
            }
            if (max < 1000) {
                return 3;
            }
        }
        return Integer.toString(max).length();
    }

    @Override
    public long roundFloor(long instant) {
        // For example, if getRemainder returns 250 for instant 1250, the floor is 1000.
        return instant - getRemainder(instant);
    }

    @Override
    public String toString() {
        return "DateTimeField[" + this.type.name + "]";
    }

    @Override
    public abstract int get(long instant);

    @Override
    public abstract DurationField getDurationField();

    @Override
    public abstract int getMaximumValue();

    @Override
    public abstract long getRemainder(long instant);

    @Override
    public abstract long set(long instant, int value);
}
