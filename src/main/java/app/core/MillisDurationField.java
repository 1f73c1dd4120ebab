/*
 * Singleton duration field whose unit is exactly one millisecond. It is always supported and
 * precise, and it adds amounts to instants through ParcelHelper.safeAdd. Equality, hashing and
 * deserialization all reduce to the single INSTANCE.
 */
package app.core;

import java.io.Serializable;

public final class MillisDurationField extends DurationField implements Serializable {
    public static final MillisDurationField INSTANCE = new MillisDurationField();

    @Override
    public final int compareTo(DurationField other) {
        long l = other.getUnitMillis();
        if (1L == l) {
            return 0;
        }
        if (1L < l) {
            return -1;
        }
        return 1;
    }

    private MillisDurationField() {}

    public final DurationFieldType getType() {
        return DurationFieldType.millis();
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    public final boolean isPrecise() {
        return true;
    }

    @Override
    public final long getUnitMillis() {
        return 1L;
    }

    @Override
    public final long add(long instant, int value) {
        return ParcelHelper.safeAdd(instant, value);
    }

    @Override
    public final long add(long instant, long value) {
        return ParcelHelper.safeAdd(instant, value);
    }

    @Override
    public final boolean equals(Object o1) {
        if (o1 instanceof MillisDurationField) {
            // Any MillisDurationField is equal to this one, since all share the 1 ms unit.
            return 1L == 1L;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return 1;
    }

    @Override
    public final String toString() {
        return "DurationField[millis]";
    }

    private Object readResolve() {
        // Deserialization returns INSTANCE, so identity comparisons keep working.
        return INSTANCE;
    }
}
