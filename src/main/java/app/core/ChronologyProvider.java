package app.core;

/**
 * Gives the base field ClampedTimeField wraps. No chronology supplies one, so it stays null.
 */
final class ChronologyProvider {
    private static final ChronologyProvider INSTANCE = new ChronologyProvider();

    DateTimeField baseField;

    static ChronologyProvider getInstance() {
        return INSTANCE;
    }
}
