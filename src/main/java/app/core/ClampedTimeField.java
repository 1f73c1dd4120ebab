package app.core;

/**
 * Wraps another field. It reports the absolute value of field.get and gives back the sign the
 * wrapped value had when setting.
 */
final class ClampedTimeField extends DelegatedDateTimeField {

    static final ClampedTimeField INSTANCE = new ClampedTimeField();

    private ClampedTimeField() {
        super(ChronologyProvider.getInstance().baseField, DateTimeFieldType.yearOfEra());
    }

    @Override
    public int get(long instant) {
        final int v = field.get(instant);
        if (v < 0) {
            // A negative wrapped value is reported as positive, so callers see results from 0
            // upward.
            return -v;
        }
        return v;
    }

    @Override
    public long add(long instant, int value) {
        return field.add(instant, value);
    }

    @Override
    public long add(long instant, long duration) {
        return field.add(instant, duration);
    }

    @Override
    public long set(long instant, int value) {
        // value must lie between 0 and field.getMaximumValue(); the range check runs before anything
        // is changed.
        ParcelHelper.checkRange(this, value, 0, field.getMaximumValue());
        
        // If the current value is negative, the new value is negated so its sign matches. For
        // example, setting 5 when field.get is -3 passes -5.
        return super.set(instant, field.get(instant) < 0 ? -value : value);
    }

    @Override
    public int getMinimumValue() {
        return 0;
    }

    @Override
    public int getMaximumValue() {
        return field.getMaximumValue();
    }

    @Override
    public long getRemainder(long instant) {
        return field.getRemainder(instant);
    }

    @Override
    public long roundCeiling(long instant) {
        return field.roundCeiling(instant);
    }
}
