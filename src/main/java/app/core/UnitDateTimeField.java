/*
 * Turns a millisecond instant into a count of whole units from zero. When a range duration is
 * given, the count is reduced modulo the units in that range. set shifts the instant by whole
 * units, which keeps the part below one unit.
 */
package app.core;

/**
 * A field counting whole units, wrapping within its range when it has one. For example, minute of
 * hour counts minutes and wraps every hour.
 */
class UnitDateTimeField extends BaseDateTimeField {
    private final TimeDurationField unit;
    private final DurationField range;
    private final int rangeValues;

    UnitDateTimeField(DateTimeFieldType type, TimeDurationField unit) {
        this(type, unit, null);
    }

    UnitDateTimeField(DateTimeFieldType type, TimeDurationField unit, DurationField range) {
        super(type);
        this.unit = unit;
        this.range = range;
        // This is the number of units per range. A 3,600,000 ms range over a 60,000 ms unit gives
        // 60, so values run 0 to 59.
        this.rangeValues = range == null ? 0 : (int) (range.getUnitMillis() / unit.unit);
    }

    @Override
    public int get(long instant) {
        // Floor division keeps negative instants consistent: -1 ms falls in unit -1, which wraps
        // to 59 for a 60-unit range.
        long units = Math.floorDiv(instant, unit.unit);
        return (int) (range == null ? units : Math.floorMod(units, (long) rangeValues));
    }

    @Override
    public long set(long instant, int value) {
        ParcelHelper.verifyValueBounds(this, value, getMinimumValue(), getMaximumValue(instant, value));
        // Going from value 59 to value 5, the instant moves back 54 units and stays in the same
        // range.
        return instant + (value - get(instant)) * unit.unit;
    }

    /** The upper bound set checks value against. */
    protected int getMaximumValue(long instant, int value) {
        return getMaximumValue(instant);
    }

    @Override
    public DurationField getDurationField() {
        return unit;
    }

    @Override
    public DurationField getRangeDurationField() {
        return range;
    }

    @Override
    public int getMinimumValue() {
        return 0;
    }

    @Override
    public int getMaximumValue() {
        return range == null ? Integer.MAX_VALUE : rangeValues - 1;
    }

    @Override
    public long getRemainder(long instant) {
        return Math.floorMod(instant, unit.unit);
    }

    @Override
    public long roundCeiling(long instant) {
        long remainder = getRemainder(instant);
        return remainder == 0 ? instant : instant - remainder + unit.unit;
    }
}
