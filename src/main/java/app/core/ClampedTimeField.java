package app.core;

import app.core.u697;
import app.core.ufb85;

/**
 * Wraps another field. It reports the absolute value of field.ˊ and gives back the sign the
 * wrapped value had when setting.
 */
final class ClampedTimeField extends ufb85 {

    static final ClampedTimeField INSTANCE = new ClampedTimeField();

    private ClampedTimeField() {
        super(ChronologyProvider.getInstance().baseField, u697.ᐨ());
    }

    @Override
    public int ˊ(long instant) {
        final int v = field.ˊ(instant);
        if (v < 0) {
            // A negative wrapped value is reported as positive, so callers see results from 0
            // upward.
            return -v;
        }
        return v;
    }

    @Override
    public long addToValue(long instant, int value) {
        return field.addToValue(instant, value);
    }

    @Override
    public long addDuration(long instant, long duration) {
        return field.addDuration(instant, duration);
    }

    @Override
    public long ˋ(long instant, int value) {
        // value must lie between 0 and field.ʽ(); the range check runs before anything is changed.
        ParcelHelper.checkRange(this, value, 0, field.ʽ());
        
        // If the current value is negative, the new value is negated so its sign matches. For
        // example, setting 5 when field.ˊ is -3 passes -5.
        return super.ˋ(instant, field.ˊ(instant) < 0 ? -value : value);
    }

    @Override
    public int ʼ() {
        return 0;
    }

    @Override
    public int ʽ() {
        return field.ʽ();
    }

    @Override
    public long getRemainder(long instant) {
        return field.getRemainder(instant);
    }

    @Override
    public long ᐝ(long instant) {
        return field.ᐝ(instant);
    }
}
