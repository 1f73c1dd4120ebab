package app.core;

import java.io.Serializable;

/**
 * Singleton duration field with a unit of 1. Comparison orders fields by their unit value, and
 * readResolve keeps the shared instance.
 */
public final class ufee0 extends u9a3 implements Serializable {
    public static final ufee0 ˊ = new ufee0();

    @Override
    public final int compareTo(Object o1) {
        long l = ((u9a3) o1).ˏ();
        if (1L == l) {
            return 0;
        }
        // A field with a larger unit sorts after this one, and an equal unit returns 0.
        if (1L < l) {
            return -1;
        }
        return 1;
    }

    private ufee0() {}

    @Override
    public final ue08 ˊ() {
        return ue08.ˊ();
    }

    @Override
    public final boolean ˋ() {
        return true;
    }

    @Override
    public final boolean ˎ() {
        return true;
    }

    @Override
    public final long ˏ() {
        return 1L;
    }

    @Override
    public final long ˊ(long l, int i) {
        return ParcelHelper.safeAdd(l, i);
    }

    @Override
    public final long ˊ(long l, long l1) {
        return ParcelHelper.safeAdd(l, l1);
    }

    @Override
    public final boolean equals(Object o1) {
        if (o1 instanceof ufee0) {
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

    /**
     * Returns the singleton after deserialisation so equality and identity checks keep working.
     */
    private Object readResolve() {
        return ˊ;
    }
}
