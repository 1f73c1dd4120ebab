package app.core;

/**
 * A time zone: the offset from UTC at each instant, and its transitions.
 */
public abstract class DateTimeZone {
    public static final FixedZone UTC = new FixedZone("UTC", "UTC", 0, 0);

    final String id;

    protected DateTimeZone(String id) {
        this.id = id;
    }

    public static DateTimeZone forOffsetMillis(int offset) {
        if (offset == 0) {
            return UTC;
        }
        int abs = Math.abs(offset);
        String id = String.format("%c%02d:%02d", offset < 0 ? '-' : '+', abs / 3600000, abs / 60000 % 60);
        if (abs % 60000 != 0) {
            id += String.format(":%02d.%03d", abs / 1000 % 60, abs % 1000);
        }
        return new FixedZone(id, null, offset, offset);
    }

    /** No zone data ships with the app, so the default zone is UTC. */
    public static DateTimeZone getDefault() {
        return UTC;
    }

    public abstract String getNameKey(long instant);

    public abstract int getOffset(long instant);

    public int getStandardOffset(long instant) {
        return getOffset(instant);
    }

    public abstract boolean isFixed();

    public abstract long nextTransition(long instant);

    public abstract long previousTransition(long instant);

    /**
     * The offset to subtract from a local instant to get UTC. In a gap the later offset is used,
     * in an overlap the earlier one.
     */
    public int getOffsetFromLocal(long instantLocal) {
        int offsetLocal = getOffset(instantLocal);
        long instantAdjusted = instantLocal - offsetLocal;
        int offsetAdjusted = getOffset(instantAdjusted);
        if (offsetLocal != offsetAdjusted) {
            if (offsetLocal - offsetAdjusted < 0) {
                long nextLocal = nextTransition(instantAdjusted);
                if (nextLocal == instantLocal - offsetLocal) {
                    nextLocal = Long.MAX_VALUE;
                }
                long nextAdjusted = nextTransition(instantLocal - offsetAdjusted);
                if (nextAdjusted == instantLocal - offsetAdjusted) {
                    nextAdjusted = Long.MAX_VALUE;
                }
                if (nextLocal != nextAdjusted) {
                    return offsetLocal;
                }
            }
        } else if (offsetLocal >= 0) {
            long prev = previousTransition(instantAdjusted);
            if (prev < instantAdjusted) {
                int offsetPrev = getOffset(prev);
                if (instantAdjusted - prev <= offsetPrev - offsetLocal) {
                    return offsetPrev;
                }
            }
        }
        return offsetAdjusted;
    }

    @Override
    public String toString() {
        return id;
    }
}
