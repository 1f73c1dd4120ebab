/*
 * Hands out chronologies that differ only by time zone, one shared instance per zone. UTC is a
 * fixed singleton; any other zone is built on its first request and kept in a concurrent map.
 */
package app.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The ISO chronology, one instance per zone.
 */
public final class ChronologyFactory extends CalendarChronology {
    private static final ConcurrentHashMap<DateTimeZone, ChronologyFactory> cache = new ConcurrentHashMap<>();
    private static final ChronologyFactory UTC = new ChronologyFactory(DateTimeZone.UTC);

    private final DateTimeZone zone;

    private ChronologyFactory(DateTimeZone zone) {
        this.zone = zone;
    }

    public static ChronologyFactory getIsoChronology() {
        return UTC.withZone(DateTimeZone.getDefault());
    }

    public static ChronologyFactory utc() {
        return UTC;
    }

    @Override
    public ChronologyFactory withZone(DateTimeZone zone) {
        // The zone is normalized first. The identity checks below then return this for the same
        // zone and the singleton for UTC, so UTC never enters the cache.
        zone = DateTimeUtils.getZone(zone);
        if (zone == this.zone) {
            return this;
        }
        if (zone == DateTimeZone.UTC) {
            return UTC;
        }
        // computeIfAbsent builds at most one instance per zone, even when threads race.
        return cache.computeIfAbsent(zone, ChronologyFactory::new);
    }

    @Override
    public DateTimeZone getZone() {
        return zone;
    }

    @Override
    public ChronologyFactory withUtc() {
        return UTC;
    }

    public DateTimeField year() { return getYearField(); }
    public DateTimeField monthOfYear() { return getMonthOfYearField(); }
    public DateTimeField dayOfMonth() { return getDayOfMonthField(); }
    public DateTimeField dayOfWeek() { return getDayOfWeekField(); }
    public DateTimeField millisOfDay() { return getMillisOfDayField(); }

    @Override
    public String toString() {
        return "ISOChronology[" + zone + "]";
    }
}
