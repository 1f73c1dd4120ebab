package app.core;

/**
 * The Gregorian calendar, with ISO weeks (weeks start on Monday; week 1 has at least four days of
 * the year).
 */
abstract class CalendarChronology extends BasicMonthChronology {
    private final MonthTextField monthOfYear;

    CalendarChronology() {
        super(null, null, 4);
        monthOfYear = new MonthTextField(this);
        months.field = monthOfYear;
    }

    @Override
    final boolean isLeapYear(int year) {
        return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    @Override
    public final DateTimeField getMonthOfYearField() {
        return monthOfYear;
    }

    /** The week of the weekyear of the instant, which lies in or next to the given year. */
    final int getWeekOfWeekyear(long instant, int year) {
        long firstWeek = getFirstWeekMillis(year);
        if (instant < firstWeek) {
            return (int) ((firstWeek - getFirstWeekMillis(year - 1)) / weeks.unit);
        }
        if (instant >= getFirstWeekMillis(year + 1)) {
            return 1;
        }
        return (int) ((instant - firstWeek) / weeks.unit) + 1;
    }

    long getFirstWeekMillis(int year) {
        long start = getYearMillis(year);
        int dayOfWeek = getDayOfWeekField().get(start);
        if (dayOfWeek > 8 - minDaysInFirstWeek) {
            return start + (8 - dayOfWeek) * DAY;
        }
        return start - (dayOfWeek - 1) * DAY;
    }
}
