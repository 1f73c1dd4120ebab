package app.core;

/**
 * Zones read from data are used as they are; no cache is kept.
 */
final class CachedZone {
    private CachedZone() {
    }

    static DateTimeZone wrap(DateTimeZone zone) {
        return zone;
    }
}
