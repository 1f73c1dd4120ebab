package app.core;

/**
 * Zone with one offset at every instant.
 */
public final class FixedZone extends DateTimeZone {
    private final String outputName;
    private final int fixedOffset;
    private final int fixedSavings;

    public FixedZone(String str, String str2, int i, int i2) {
        super(str);
        this.outputName = str2;
        this.fixedOffset = i;
        this.fixedSavings = i2;
    }

    @Override
    public final String getNameKey(long j) {
        return this.outputName;
    }

    @Override
    public final int getOffset(long j) {
        return this.fixedOffset;
    }

    @Override
    public final int getStandardOffset(long j) {
        return this.fixedOffset;
    }

    @Override
    public final boolean isFixed() {
        return true;
    }

    @Override
    public final long nextTransition(long j) {
        // Returning the input instant signals that there is no transition.
        return j;
    }

    @Override
    public final long previousTransition(long j) {
        return j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FixedZone) {
            FixedZone fixedZone = (FixedZone) obj;
            // outputName takes no part in equality. hashCode uses the same fields, which keeps the
            // two consistent.
            return this.id.equals(fixedZone.id) && this.fixedSavings == fixedZone.fixedSavings && this.fixedOffset == fixedZone.fixedOffset;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.id.hashCode() + (this.fixedSavings * 37) + (this.fixedOffset * 31);
    }
}
