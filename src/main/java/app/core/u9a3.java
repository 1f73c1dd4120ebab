package app.core;

/**
 * A duration field.
 */
public abstract class u9a3 implements Comparable {
    /** The duration's type. */
    public abstract ue08 ˊ();
    /** Supported, and precise. */
    public abstract boolean ˋ();
    public abstract boolean ˎ();
    /** Unit millis. */
    public abstract long ˏ();
    public abstract long ˊ(long instant, int value);
    public abstract long ˊ(long instant, long value);
}
