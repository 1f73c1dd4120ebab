package app.core;

/**
 * A duration type.
 */
public class ue08 {
    private static final ue08 MILLIS = new ue08();

    /** Millis. */
    static ue08 ˊ() {
        return MILLIS;
    }
}
