/*
 * Instant type built on BaseInstant. withZone normalizes the zone through DateTimeUtils.getZone
 * and returns this unchanged when the chronology already holds that same zone object, compared by
 * reference; otherwise the base class builds the result.
 */
package app.core;

import java.io.Serializable;

public final class DateTime extends BaseInstant implements Serializable, SortableItem {
    public DateTime() {
    }

    public DateTime(long instant) {
            super(instant);
    }

    public DateTime(long instant, Chronology chronology) {
            super(instant, chronology);
    }

    @Override
    public DateTime withZone(DateTimeZone zone) {
        zone = DateTimeUtils.getZone(zone);
        if (getChronology().getZone() == zone) {
            return this;
        }
        return super.withZone(zone);
    }
}
