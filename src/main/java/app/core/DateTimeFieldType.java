/*
 * Keeps one shared instance per field name, built once in a static block from a fixed list of 23
 * names, where each position is the instance's ordinal. The static accessors pick entries by
 * index, and getField maps the ordinal to the matching getter of a Chronology. The names list, the
 * accessor indices and the switch cases must therefore keep the same order.
 */
package app.core;

/**
 * Names a date-time field; getField finds it in a chronology.
 */
public final class DateTimeFieldType {
    private static final String[] NAMES = {"era", "yearOfEra", "centuryOfEra", "yearOfCentury", "year",
            "dayOfYear", "monthOfYear", "dayOfMonth", "weekyearOfCentury", "weekyear", "weekOfWeekyear",
            "dayOfWeek", "halfdayOfDay", "clockhourOfHalfday", "clockhourOfDay", "hourOfDay", "minuteOfDay",
            "minuteOfHour", "secondOfDay", "secondOfMinute", "millisOfDay", "millisOfSecond", "zoneOffset"};
    /**
     * Sized from NAMES, so NAMES must be set first; the declaration order ensures this.
     */
    static final DateTimeFieldType[] TYPES = new DateTimeFieldType[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            TYPES[i] = new DateTimeFieldType(NAMES[i], i);
        }
    }

    final String name;
    private final int ordinal;

    /**
     * The constructor is private and only the static block calls it, so instances can be compared
     * by identity.
     */
    private DateTimeFieldType(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public static DateTimeFieldType yearOfEra() { return TYPES[1]; }
    public static DateTimeFieldType year() { return TYPES[4]; }
    /**
     * Index 6 is "monthOfYear" in NAMES; each accessor's index must point at its own name.
     */
    public static DateTimeFieldType monthOfYear() { return TYPES[6]; }
    public static DateTimeFieldType dayOfMonth() { return TYPES[7]; }
    public static DateTimeFieldType weekOfWeekyear() { return TYPES[10]; }
    public static DateTimeFieldType hourOfDay() { return TYPES[15]; }
    public static DateTimeFieldType minuteOfHour() { return TYPES[17]; }
    public static DateTimeFieldType secondOfMinute() { return TYPES[19]; }
    public static DateTimeFieldType millisOfSecond() { return TYPES[21]; }

    public DateTimeField getField(Chronology c) {
        switch (ordinal) {
            case 0: return c.getEraField();
            case 1: return c.getYearOfEraField();
            case 2: return c.getCenturyOfEraField();
            case 3: return c.getYearOfCenturyField();
            case 4: return c.getYearField();
            case 5: return c.getDayOfYearField();
            case 6: return c.getMonthOfYearField();
            case 7: return c.getDayOfMonthField();
            case 8: return c.getWeekyearOfCenturyField();
            case 9: return c.getWeekyearField();
            case 10: return c.getWeekOfWeekyearField();
            case 11: return c.getDayOfWeekField();
            case 12: return c.getHalfdayOfDayField();
            case 13: return c.getClockhourOfHalfdayField();
            case 14: return c.getClockhourOfDayField();
            case 15: return c.getHourOfDayField();
            case 16: return c.getMinuteOfDayField();
            case 17: return c.getMinuteOfHourField();
            case 18: return c.getSecondOfDayField();
            case 19: return c.getSecondOfMinuteField();
            case 20: return c.getMillisOfDayField();
            case 21: return c.getMillisOfSecondField();
            // Ordinal 22, zoneOffset, is the only one left for the default branch.
            default: return c.getZoneOffsetField();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
