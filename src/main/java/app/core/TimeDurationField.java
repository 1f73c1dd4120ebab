/*
 * A fixed-length duration: add multiplies the count by the unit in millis and throws
 * ArithmeticException on long overflow rather than wrapping.
 */
package app.core;

/**
 * A duration of a fixed number of millis.
 */
class TimeDurationField extends DurationField {
    private final String name;
    final long unit;

    TimeDurationField(String name, long unit) {
        this.name = name;
        this.unit = unit;
    }

    @Override
    public long getUnitMillis() {
        return unit;
    }

    @Override
    public long add(long instant, int value) {
        return add(instant, (long) value);
    }

    @Override
    public long add(long instant, long value) {
        // With unit 1000 and value 3, instant 0 becomes 3000.
        return Math.addExact(instant, Math.multiplyExact(value, unit));
    }

    @Override
    public String toString() {
        return "DurationField[" + name + "]";
    }
}
