package app.core;

/**
 * Adds a fixed non-zero offset to each value read and removes it again on set. Both bounds shift
 * by the same amount.
 */
public final class OffsetField extends ufb85 {
    private final int offset;
    private final int maxValue;
    private final int minValue;

    public OffsetField(u696 field, int i) {
        this(field, field == null ? null : field.ˊ(), i, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public OffsetField(uff83 source, u697.if_ type, int i) {
        this(source, type, i, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private OffsetField(u696 field, u697 type, int i, int minValue, int maxValue) {
        super(field, type);
        if (i != 0) {
            this.offset = i;
            // With field.ʼ() = 1 and offset 1, minValue is 2. maxValue is shifted the same way.
            if (Integer.MIN_VALUE < field.ʼ() + i) {
                this.minValue = field.ʼ() + i;
            } else {
                this.minValue = Integer.MIN_VALUE;
            }
            if (Integer.MAX_VALUE > field.ʽ() + i) {
                this.maxValue = field.ʽ() + i;
            } else {
                this.maxValue = Integer.MAX_VALUE;
            }
            return;
        }
        // A zero offset is rejected.
        throw new IllegalArgumentException("The offset cannot be zero");
    }

    @Override
    public final long ˊ(long j, int i) {
        j = super.ˊ(j, i);
        ParcelHelper.checkRange(this, super.ˊ(j) + this.offset, this.minValue, this.maxValue);
        return j;
    }

    @Override
    public final long ˊ(long j, long j2) {
        j = super.ˊ(j, j2);
        ParcelHelper.checkRange(this, super.ˊ(j) + this.offset, this.minValue, this.maxValue);
        return j;
    }

    @Override
    public final int ˊ(long j) {
        return super.ˊ(j) + this.offset;
    }

    @Override
    public final int ʼ() {
        return this.minValue;
    }

    @Override
    public final u9a3 ʻ() {
        return ˎ.ʻ();
    }

    @Override
    public final int ʽ() {
        return this.maxValue;
    }

    @Override
    public final boolean ˋ(long j) {
        return ˎ.ˋ(j);
    }

    @Override
    public final long ˏ(long j) {
        return ˎ.ˏ(j);
    }

    @Override
    public final long ᐝ(long j) {
        return ˎ.ᐝ(j);
    }

    @Override
    public final long ˋ(long j, int i) {
        // The value is in shifted terms, so the offset is removed before it goes down. With offset
        // 1, 13 sets 12 in the wrapped field.
        ParcelHelper.checkRange(this, i, this.minValue, this.maxValue);
        return super.ˋ(j, i - this.offset);
    }
}
