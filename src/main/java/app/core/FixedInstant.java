package app.core;

import java.io.Serializable;

/**
 * An immutable instant whose millis never change after construction. Its chronology is always ISO.
 */
public final class FixedInstant
        extends AbstractInstant
        implements Serializable, SortableItem {

    /** The millis from 1970-01-01T00:00:00Z */
    private final long millis;

    /**
     * Constructs a FixedInstant with millis equal to the current time.
     */
    public FixedInstant() {
        super();
        millis = DateTimeUtils.currentTimeMillis();
    }

    /**
     * Constructs a FixedInstant with the specified millis.
     *
     * @param instant  the milliseconds from 1970-01-01T00:00:00Z
     */
    public FixedInstant(long instant) {
        super();
        millis = instant;
    }

    /**
     * Gets the millisecond instant.
     *
     * @return the millisecond instant
     */
    @Override
    public long getTimestamp() {
        return millis;
    }

    /**
     * Gets the ISO chronology.
     *
     * @return the ISO chronology
     */
    @Override
    public Chronology getChronology() {
        // Ignores the instant's value and returns the same chronology for every instance.
        return ChronologyFactory.getIsoChronology();
    }

}
