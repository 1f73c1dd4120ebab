package app.core;

/**
 * A length of time, such as a day, that can be added to millis. Ordered by unit length.
 */
public abstract class DurationField implements Comparable<DurationField> {
    public boolean isSupported() {
        return true;
    }

    public abstract long getUnitMillis();

    public abstract long add(long instant, int value);

    public abstract long add(long instant, long value);

    @Override
    public int compareTo(DurationField other) {
        return Long.compare(getUnitMillis(), other.getUnitMillis());
    }
}
