package app.core;

abstract class BasicMonthChronology extends BasicChronology {
    private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final int[] DAYS_IN_MONTH_LEAP = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final long[] MONTH_START_MILLIS = new long[12];
    private static final long[] MONTH_START_MILLIS_LEAP = new long[12];
    
    static {

        // Index 0 stays 0. Entry i holds the millis from year start to the start of month i+1. For
        // example, index 2 (March) in a non-leap year is 59 days × 86,400,000 = 5,097,600,000.
        long result = 0L;
        for (int i = 0; i < 11; i++) {
            result += DAYS_IN_MONTH[i] * DAY;
            MONTH_START_MILLIS[i + 1] = result;
        }
        result = 0L;
        for (int i = 0; i < 11; i++) {
            result += DAYS_IN_MONTH_LEAP[i] * DAY;
            MONTH_START_MILLIS_LEAP[i + 1] = result;
        }
    }

	BasicMonthChronology(Chronology base, Object param, int minDaysInFirstWeek) {
		super(base, null, minDaysInFirstWeek);
	}

    /**
     * Gets the month of the year for the given instant, by comparing the
     * offset from the start of the year (in units of 1024 ms) with fixed month bounds.
     */
    @Override
    final int getMonthOfYear(long millis, int year) {
    	// Shifting by 10 divides by 1024, rounding down. Each bound is a month start in that unit:
    	// 31 days = 2,678,400,000 ms, and 2,678,400,000 / 1024 = 2,615,625. The millis must lie
    	// within the given year.
    	int i = (int) (millis - super.getYearInfo(year).start >> 10);
    	return this.isLeapYear(year) ? (i < 15356250 ? (i < 7678125 ? (i < 2615625 ? 1 : (i < 5062500 ? 2 : 3)) : (i < 10209375 ? 4 : (i < 12825000 ? 5 : 6))) : (i < 23118750 ? (i < 17971875 ? 7 : (i < 20587500 ? 8 : 9)) : (i < 25734375 ? 10 : (i < 28265625 ? 11 : 12)))) : (i < 15271875 ? (i < 7593750 ? (i < 2615625 ? 1 : (i < 4978125 ? 2 : 3)) : (i < 10125000 ? 4 : (i < 12740625 ? 5 : 6))) : (i < 23034375 ? (i < 17887500 ? 7 : (i < 20503125 ? 8 : 9)) : (i < 25650000 ? 10 : (i < 28181250 ? 11 : 12))));
    }

    /**
     * Gets the number of days in the specified month.
     *
     * @param year  the year
     * @param month the month
     * @return the number of days
     */
    @Override
    final  int getDaysInYearMonth(int year, int month) {
        if (isLeapYear(year)) {
            // Month must be 1 to 12, or the array index fails.
            return DAYS_IN_MONTH_LEAP[month - 1];
        } else {
            return DAYS_IN_MONTH[month - 1];
        }
    }

    /**
     * Gets the maximum number of days in the month.
     *
     * @param millis  the instant whose month is used when the day is not between 1 and 28
     * @param correctDay the day to correct in the case of February 29
     * @return the maximum number of days in month
     */
    @Override
    final int getDaysInMonthMaxForDay(long millis, int correctDay) {
        // Days 1 to 28 exist in every month, so the instant is not looked at.
        if (correctDay <= 28 && correctDay > 0) {
            return 28;  // lowest maximum
        }
        int year = getYear(millis);
        return getDaysInYearMonth(year, getMonthOfYear(millis, year));
    }

    /**
     * Gets the milliseconds for the start of the month.
     *
     * @param year  the year
     * @param month the month
     * @return the milliseconds from the start of the year
     */
    @Override
    final long getYearMonthMillis(int year, int month) {
        if (isLeapYear(year)) {
            return MONTH_START_MILLIS_LEAP[month - 1];
        } else {
            return MONTH_START_MILLIS[month - 1];
        }
    }

    /**
     * Moves the instant to the given year, keeping the day of year and the time of day.
     *
     * @param millis the instant to move
     * @param year  the year
     * @return the milliseconds from 1970-01-01T00:00:00Z
     */
    @Override
    final long getYearMonthDayMillis(long millis, int year) {
    	int millisYear = getYear(millis);

    	long millisFromStartOfYear = millis - super.getYearInfo(millisYear).start;
    	// Day of year, 1-based.
    	int day = (int) (millisFromStartOfYear / DAY) + 1;
    	
    	// For negative instants this still gives 0 to 86,399,999. For example, -1 gives
    	// 86,399,999, the last millisecond of the previous day.
    	int millisOfDay = millis >= 0 ? (int) (millis % 86400000L) : 86400000 - 1 + (int) ((millis + 1) % 86400000L);
    	
        // Past February the day of year differs by one between leap and non-leap years.
        if (day > 59) {
            // Day 60 is February 29 in a leap year. Moving it to a non-leap year lands on February
            // 28.
            if (isLeapYear(millisYear)) {
                if (!isLeapYear(year)) {
                    // Previous was leap, this one is not. Retard day of year.
                    day--;
                }
            } else {
                if (isLeapYear(year)) {
                    // Previous wasn't leap, this one is. Advance day of year.
                    day++;
                }
            }
        }

        // getYearMonthMillis(year, 1) is always 0, so the day of year alone places the date.
        return getYearInfo(year).start + getYearMonthMillis(year, 1) + (day - 1) * DAY + millisOfDay;
    }
}
