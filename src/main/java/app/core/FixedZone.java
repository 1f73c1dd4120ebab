/*
 * A time zone with one unchanging offset and name. Every lookup returns the values given to the
 * constructor whatever the instant, and the transition lookups hand the instant straight back
 * because there is none. fixedSavings is used only in equals and hashCode, so two zones with the
 * same id and offset but different savings are not equal.
 */
package app.core;

public final class FixedZone extends DateTimeZone {
    private final String outputName;
    private final int fixedOffset;
    private final int fixedSavings;

    public FixedZone(String id, String outputName, int fixedOffset, int fixedSavings) {
        super(id);
        this.outputName = outputName;
        this.fixedOffset = fixedOffset;
        this.fixedSavings = fixedSavings;
    }

    @Override
    public final String getNameKey(long instant) {
        return this.outputName;
    }

    @Override
    public final int getOffset(long instant) {
        return this.fixedOffset;
    }

    @Override
    public final int getStandardOffset(long instant) {
        return this.fixedOffset;
    }

    @Override
    public final boolean isFixed() {
        return true;
    }

    @Override
    public final long nextTransition(long instant) {
        return instant;
    }

    @Override
    public final long previousTransition(long instant) {
        return instant;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FixedZone) {
            FixedZone fixedZone = (FixedZone) obj;
            return this.id.equals(fixedZone.id) && this.fixedSavings == fixedZone.fixedSavings && this.fixedOffset == fixedZone.fixedOffset;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Mixes the same three fields that equals compares, so equal zones get equal hashes.
        return this.id.hashCode() + (this.fixedSavings * 37) + (this.fixedOffset * 31);
    }
}
