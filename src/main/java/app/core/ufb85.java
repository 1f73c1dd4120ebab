package app.core;

/**
 * Wraps a field and forwards every call to it.
 */
public abstract class ufb85 extends u696 {
    final u696 ˎ;
    final u696 field;
    private final u697 type;

    ufb85(u696 field, u697 type) {
        this.ˎ = field;
        this.field = field;
        this.type = type;
    }

    @Override public u697 ˊ() { return type; }
    @Override public int ˊ(long instant) { return ˎ.ˊ(instant); }
    @Override public long ˊ(long instant, int value) { return ˎ.ˊ(instant, value); }
    @Override public long ˊ(long instant, long value) { return ˎ.ˊ(instant, value); }
    @Override public long ˋ(long instant, int value) { return ˎ.ˋ(instant, value); }
    @Override public boolean ˋ(long instant) { return ˎ.ˋ(instant); }
    @Override public int ʼ() { return ˎ.ʼ(); }
    @Override public int ʽ() { return ˎ.ʽ(); }
    @Override public u9a3 ʻ() { return ˎ.ʻ(); }
    @Override public long ˏ(long instant) { return ˎ.ˏ(instant); }
    @Override public long ᐝ(long instant) { return ˎ.ᐝ(instant); }
    @Override public long addToValue(long instant, int value) { return ˎ.addToValue(instant, value); }
    @Override public long addDuration(long instant, long value) { return ˎ.addDuration(instant, value); }
    @Override public long getRemainder(long instant) { return ˎ.getRemainder(instant); }
}
