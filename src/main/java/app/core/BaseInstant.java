/*
 * Holds a fixed millisecond instant and a chronology, and supplies the timestamp that
 * AbstractInstant orders by; withZone builds a DateTime at the same instant in another zone.
 */
package app.core;

/**
 * An instant held as millis with the chronology it is seen in.
 */
public abstract class BaseInstant extends AbstractInstant {
    long millis;
    Chronology chronology;

    public BaseInstant() {
        this(DateTimeUtils.currentTimeMillis());
    }

    public BaseInstant(long instant) {
        this(instant, null);
    }

    /**
     * The one-argument form passes a null chronology here, leaving the choice of chronology to
     * DateTimeUtils.getChronology.
     */
    public BaseInstant(long instant, Chronology chronology) {
        this.millis = instant;
        this.chronology = DateTimeUtils.getChronology(chronology);
    }

    @Override
    public long getTimestamp() {
        return millis;
    }

    @Override
    public Chronology getChronology() {
        return chronology;
    }

    public DateTime withZone(DateTimeZone zone) {
        return new DateTime(millis, chronology.withZone(zone));
    }
}
