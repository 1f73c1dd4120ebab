/*
 * Computes calendar fields from UTC millis using an arithmetic year-start formula whose results
 * are cached in a small table, while subclasses supply month lengths and month placement. getYear
 * guesses a year from the average year length and then corrects the guess against exact year
 * starts; the year, day-of-month and day-of-week fields are derived from that. Time-of-day fields
 * are fixed-unit fields built on shared TimeDurationFields. Months and years are LinkedDurations
 * whose add delegates to a field set after construction: years in the constructor here, and months
 * by a subclass. The remaining fields are reported as unsupported.
 */
package app.core;

/**
 * Gregorian-style chronology: years from a year-start table, the time-of-day fields as whole
 * units. Fields work on UTC millis; zones are applied by the callers.
 */
abstract class BasicChronology extends Chronology {
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    static final long DAY = 86400000L;
    /**
     * Bounds checked when the year is set, and reported as the year field's minimum and maximum.
     */
    private static final int MIN_YEAR = -292275054, MAX_YEAR = 292278993;

    final TimeDurationField millis = new TimeDurationField("millis", 1L);
    final TimeDurationField seconds = new TimeDurationField("seconds", 1000L);
    final TimeDurationField minutes = new TimeDurationField("minutes", 60000L);
    final TimeDurationField hours = new TimeDurationField("hours", 3600000L);
    final TimeDurationField halfdays = new TimeDurationField("halfdays", 43200000L);
    final TimeDurationField days = new TimeDurationField("days", DAY);
    final TimeDurationField weeks = new TimeDurationField("weeks", 7 * DAY);
    /** Months and years have no fixed length, so they add through their fields. */
    final LinkedDuration months = new LinkedDuration(2629746000L);
    /**
     * The average Gregorian year of 365.2425 days: 365.2425 * 86400000 = 31556952000, and the
     * months unit is this value divided by 12.
     */
    final LinkedDuration years = new LinkedDuration(31556952000L);
    private final LinkedDuration weekyears = new LinkedDuration(31556952000L);
    private final LinkedDuration centuries = new LinkedDuration(3155695200000L);
    /**
     * weekyears, centuries and eras are private and never given a field here, so their isSupported
     * returns false.
     */
    private final LinkedDuration eras = new LinkedDuration(Long.MAX_VALUE);

    private final DateTimeField yearField = new YearField();
    private final DateTimeField dayOfMonthField = new DayOfMonthField();
    private final DateTimeField dayOfWeekField = new UnitDateTimeField(DateTimeFieldType.TYPES[11], days, weeks) {
        // Day 0, 1970-01-01, was a Thursday: 1 is Monday and 7 is Sunday.
        @Override
        public int get(long instant) {
            return super.get(instant + 3 * DAY) + 1;
        }

        // The 1-to-7 range matches the +1 applied in get.
        @Override
        public int getMinimumValue() {
            return 1;
        }

        @Override
        public int getMaximumValue() {
            return 7;
        }
    };
    private final DateTimeField millisOfSecond = new UnitDateTimeField(DateTimeFieldType.TYPES[21], millis, seconds);
    private final DateTimeField millisOfDay = new UnitDateTimeField(DateTimeFieldType.TYPES[20], millis, days);
    private final DateTimeField secondOfMinute = new UnitDateTimeField(DateTimeFieldType.TYPES[19], seconds, minutes);
    private final DateTimeField secondOfDay = new UnitDateTimeField(DateTimeFieldType.TYPES[18], seconds, days);
    private final DateTimeField minuteOfHour = new UnitDateTimeField(DateTimeFieldType.TYPES[17], minutes, hours);
    private final DateTimeField minuteOfDay = new UnitDateTimeField(DateTimeFieldType.TYPES[16], minutes, days);
    private final DateTimeField hourOfDay = new UnitDateTimeField(DateTimeFieldType.TYPES[15], hours, days);
    private final DateTimeField halfdayOfDay = new UnitDateTimeField(DateTimeFieldType.TYPES[12], halfdays, days);

    /**
     * Holds 1024 slots indexed by the low ten bits of the year, one year per slot, so two years
     * 1024 apart evict each other and are recomputed on the next lookup.
     */
    private final YearInfo[] yearInfoCache = new YearInfo[1024];
    final int minDaysInFirstWeek;

    /**
     * Links the years duration to yearField right away, so adding years works as soon as the
     * chronology exists.
     */
    BasicChronology(Chronology base, Object param, int minDaysInFirstWeek) {
        this.minDaysInFirstWeek = minDaysInFirstWeek;
        years.field = yearField;
    }

    abstract boolean isLeapYear(int year);
    abstract int getMonthOfYear(long millis, int year);
    abstract int getDaysInYearMonth(int year, int month);
    abstract int getDaysInMonthMaxForDay(long millis, int day);
    abstract long getYearMonthMillis(int year, int month);
    abstract long getYearMonthDayMillis(long millis, int year);

    static final class YearInfo {
        final int year;
        final long start;

        YearInfo(int year, long start) {
            this.year = year;
            this.start = start;
        }
    }

    YearInfo getYearInfo(int year) {
        // In two's complement, year & 1023 also gives a valid slot for negative years; for
        // example, -1 maps to slot 1023.
        YearInfo info = yearInfoCache[year & 1023];
        if (info == null || info.year != year) {
            // The start is 365 days per year since 1970 plus the leap days in between, times DAY.
            // For 1973: 365*3 + 478 - 477 = 1096 days.
            info = new YearInfo(year, (365L * (year - 1970) + leapYearsBefore(year) - leapYearsBefore(1970)) * DAY);
            yearInfoCache[year & 1023] = info;
        }
        return info;
    }

    /** Leap years in years 1 to year-1, counted back through 0 for earlier years. */
    private static long leapYearsBefore(int year) {
        // Working in long avoids overflow, and floorDiv rounds toward minus infinity, so years
        // before 1 still count correctly.
        long y = year - 1L;
        return Math.floorDiv(y, 4) - Math.floorDiv(y, 100) + Math.floorDiv(y, 400);
    }

    long getYearMillis(int year) {
        return getYearInfo(year).start;
    }

    int getYear(long instant) {
        // The estimate from the average year length is corrected by the two loops to the year
        // whose start is at or before the instant and whose next start is after it. For instant -1
        // the guess is 1969, whose start of -365 days fits, so the result stays 1969.
        int year = (int) Math.floorDiv(instant, 31556952000L) + 1970;
        while (getYearMillis(year) > instant) {
            year--;
        }
        while (getYearMillis(year + 1) <= instant) {
            year++;
        }
        return year;
    }

    static int getMillisOfDay(long instant) {
        // floorMod keeps the result in 0 to DAY-1 even for instants before 1970; for example, -1
        // gives 86399999.
        return (int) Math.floorMod(instant, DAY);
    }

    /**
     * The index picks the field type out of DateTimeFieldType.TYPES, and the duration is what that
     * field reports.
     */
    private UnsupportedDateTimeField unsupported(int type, DurationField duration) {
        return UnsupportedDateTimeField.getInstance(DateTimeFieldType.TYPES[type], duration);
    }

    @Override public DurationField getMillisDuration() { return millis; }
    @Override public DurationField getSecondsDuration() { return seconds; }
    @Override public DurationField getMinutesDuration() { return minutes; }
    @Override public DurationField getHoursDuration() { return hours; }
    @Override public DurationField getHalfdaysDuration() { return halfdays; }
    @Override public DurationField getDaysDuration() { return days; }
    @Override public DurationField getWeeksDuration() { return weeks; }
    @Override public DurationField getMonthsDuration() { return months; }
    @Override public DurationField getYearsDuration() { return years; }
    @Override public DurationField getWeekyearsDuration() { return weekyears; }
    @Override public DurationField getCenturiesDuration() { return centuries; }
    @Override public DurationField getEraDuration() { return eras; }

    @Override public DateTimeField getMillisOfSecondField() { return millisOfSecond; }
    @Override public DateTimeField getMillisOfDayField() { return millisOfDay; }
    @Override public DateTimeField getSecondOfMinuteField() { return secondOfMinute; }
    @Override public DateTimeField getSecondOfDayField() { return secondOfDay; }
    @Override public DateTimeField getMinuteOfHourField() { return minuteOfHour; }
    @Override public DateTimeField getMinuteOfDayField() { return minuteOfDay; }
    @Override public DateTimeField getHourOfDayField() { return hourOfDay; }
    @Override public DateTimeField getHalfdayOfDayField() { return halfdayOfDay; }
    @Override public DateTimeField getDayOfWeekField() { return dayOfWeekField; }
    @Override public DateTimeField getDayOfMonthField() { return dayOfMonthField; }
    @Override public DateTimeField getYearField() { return yearField; }
    /**
     * Clock hours, day of year, era, week-based fields, the century fields, year of era, year of
     * century and zone offset are not computed here.
     */
    @Override public DateTimeField getClockhourOfHalfdayField() { return unsupported(13, hours); }
    @Override public DateTimeField getClockhourOfDayField() { return unsupported(14, hours); }
    @Override public DateTimeField getDayOfYearField() { return unsupported(5, days); }
    @Override public DateTimeField getEraField() { return unsupported(0, eras); }
    @Override public DateTimeField getWeekOfWeekyearField() { return unsupported(10, weeks); }
    @Override public DateTimeField getWeekyearField() { return unsupported(9, weekyears); }
    @Override public DateTimeField getWeekyearOfCenturyField() { return unsupported(8, weekyears); }
    @Override public DateTimeField getCenturyOfEraField() { return unsupported(2, centuries); }
    @Override public DateTimeField getYearOfEraField() { return unsupported(1, years); }
    @Override public DateTimeField getYearOfCenturyField() { return unsupported(3, years); }
    @Override public DateTimeField getZoneOffsetField() { return unsupported(22, hours); }

    /** A duration that adds through a field; without a field it is unsupported. */
    static final class LinkedDuration extends DurationField {
        private final long unit;
        /**
         * Assigned after construction because the fields it links to are built alongside this
         * chronology.
         */
        DateTimeField field;

        LinkedDuration(long unit) {
            this.unit = unit;
        }

        @Override
        public boolean isSupported() {
            return field != null;
        }

        @Override
        public long getUnitMillis() {
            return unit;
        }

        @Override
        public long add(long instant, int value) {
            // Both add overloads go straight to the linked field, so they depend on field having
            // been set; isSupported reports whether it has.
            return field.add(instant, value);
        }

        @Override
        public long add(long instant, long value) {
            return field.add(instant, value);
        }
    }

    private final class YearField extends BaseDateTimeField {
        YearField() {
            super(DateTimeFieldType.year());
        }

        @Override
        public int get(long instant) {
            return getYear(instant);
        }

        @Override
        public long set(long instant, int year) {
            // The range is checked before getYearMonthDayMillis, supplied by the subclass, moves
            // the instant into the target year.
            ParcelHelper.verifyValueBounds(this, year, MIN_YEAR, MAX_YEAR);
            return getYearMonthDayMillis(instant, year);
        }

        @Override
        public long add(long instant, int value) {
            // Zero returns the instant untouched, without a round trip through set; Math.addExact
            // throws ArithmeticException on int overflow instead of wrapping.
            return value == 0 ? instant : set(instant, Math.addExact(get(instant), value));
        }

        @Override
        public long add(long instant, long value) {
            // Math.toIntExact throws for a long value outside the int range.
            return add(instant, Math.toIntExact(value));
        }

        @Override
        public boolean isLeap(long instant) {
            return isLeapYear(getYear(instant));
        }

        @Override
        public DurationField getDurationField() {
            return years;
        }

        @Override
        public int getMinimumValue() {
            return MIN_YEAR;
        }

        @Override
        public int getMaximumValue() {
            return MAX_YEAR;
        }

        @Override
        public long getRemainder(long instant) {
            // The remainder is the number of millis elapsed since the start of the instant's year.
            return instant - getYearMillis(getYear(instant));
        }
    }

    private final class DayOfMonthField extends BaseDateTimeField {
        DayOfMonthField() {
            super(DateTimeFieldType.dayOfMonth());
        }

        @Override
        public int get(long instant) {
            int year = getYear(instant);
            // The millis past the start of the month are divided by DAY and 1 is added; being
            // non-negative, the difference truncates like a floor, so 2.5 days into a month gives
            // day 3.
            return (int) ((instant - getYearMillis(year) - getYearMonthMillis(year, getMonthOfYear(instant, year))) / DAY) + 1;
        }

        @Override
        public long set(long instant, int day) {
            // The upper bound comes from the subclass's getDaysInMonthMaxForDay.
            ParcelHelper.verifyValueBounds(this, day, 1, getDaysInMonthMaxForDay(instant, day));
            // The instant moves by whole days from the current day, so the time of day is kept;
            // setting day 10 to day 3 subtracts 7 * DAY.
            return instant + (day - get(instant)) * DAY;
        }

        @Override
        public DurationField getDurationField() {
            return days;
        }

        @Override
        public DurationField getRangeDurationField() {
            return months;
        }

        @Override
        public int getMinimumValue() {
            return 1;
        }

        @Override
        public int getMaximumValue() {
            return 31;
        }

        @Override
        public int getMaximumValue(long instant) {
            // This is the real length of the instant's month, whereas the no-argument form always
            // gives 31.
            int year = getYear(instant);
            return getDaysInYearMonth(year, getMonthOfYear(instant, year));
        }

        @Override
        public long getRemainder(long instant) {
            // The remainder is the time within the day, kept non-negative by floorMod.
            return Math.floorMod(instant, DAY);
        }
    }
}
