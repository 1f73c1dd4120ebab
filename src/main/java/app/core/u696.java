package app.core;

/**
 * A date-time field, as the offset and clamped fields see it.
 */
public abstract class u696 {
    /** The field's type. */
    public abstract u697 ˊ();
    /** The value at the instant. */
    public abstract int ˊ(long instant);
    public abstract long ˊ(long instant, int value);
    public abstract long ˊ(long instant, long value);
    /** Sets the value. */
    public abstract long ˋ(long instant, int value);
    public abstract boolean ˋ(long instant);
    /** Minimum and maximum value. */
    public abstract int ʼ();
    public abstract int ʽ();
    /** The leap duration. */
    public abstract u9a3 ʻ();
    /** Rounding down and up. */
    public abstract long ˏ(long instant);
    public abstract long ᐝ(long instant);
    public abstract long addToValue(long instant, int value);
    public abstract long addDuration(long instant, long value);
    public abstract long getRemainder(long instant);
}
