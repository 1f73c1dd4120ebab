/*
 * Wraps another date-time field and shifts every value it reports by a fixed non-zero offset. get
 * adds the offset. set checks the caller's value against the shifted bounds and subtracts the
 * offset before delegating. add delegates and then checks that the shifted result is still in
 * bounds. The bounds are the wrapped field's bounds plus the offset, capped at the int limits, and
 * rounding and leap queries pass straight through.
 */
package app.core;

public final class OffsetField extends DelegatedDateTimeField {
    private final int offset;
    private final int maxValue;
    private final int minValue;

    public OffsetField(DateTimeField field, int offset) {
        this(field, field == null ? null : field.getType(), offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public OffsetField(RemainderDateTimeField source, DateTimeFieldType type, int offset) {
        this(source, type, offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * An offset of zero is rejected with IllegalArgumentException.
     */
    private OffsetField(DateTimeField field, DateTimeFieldType type, int offset, int minValue, int maxValue) {
        super(field, type);
        if (offset != 0) {
            this.offset = offset;
            // With a wrapped minimum of 1 and offset 1, minValue is 2; maxValue shifts the same way.
            if (Integer.MIN_VALUE < field.getMinimumValue() + offset) {
                this.minValue = field.getMinimumValue() + offset;
            } else {
                this.minValue = Integer.MIN_VALUE;
            }
            if (Integer.MAX_VALUE > field.getMaximumValue() + offset) {
                this.maxValue = field.getMaximumValue() + offset;
            } else {
                this.maxValue = Integer.MAX_VALUE;
            }
            return;
        }
        throw new IllegalArgumentException("The offset cannot be zero");
    }

    @Override
    public final long add(long instant, int value) {
        instant = super.add(instant, value);
        // The check runs on the shifted result: with offset 1, a wrapped result of 12 is reported
        // as 13 and must lie in the shifted range.
        ParcelHelper.checkRange(this, super.get(instant) + this.offset, this.minValue, this.maxValue);
        return instant;
    }

    @Override
    public final long add(long instant, long value) {
        instant = super.add(instant, value);
        ParcelHelper.checkRange(this, super.get(instant) + this.offset, this.minValue, this.maxValue);
        return instant;
    }

    @Override
    public final int get(long instant) {
        return super.get(instant) + this.offset;
    }

    @Override
    public final int getMinimumValue() {
        return this.minValue;
    }

    @Override
    public final DurationField getLeapDurationField() {
        return field.getLeapDurationField();
    }

    @Override
    public final int getMaximumValue() {
        return this.maxValue;
    }

    @Override
    public final boolean isLeap(long instant) {
        return field.isLeap(instant);
    }

    @Override
    public final long roundFloor(long instant) {
        return field.roundFloor(instant);
    }

    @Override
    public final long roundCeiling(long instant) {
        return field.roundCeiling(instant);
    }

    @Override
    public final long set(long instant, int value) {
        // set expects the shifted value: with offset 1, setting 13 stores 12 in the wrapped field.
        ParcelHelper.checkRange(this, value, this.minValue, this.maxValue);
        return super.set(instant, value - this.offset);
    }
}
