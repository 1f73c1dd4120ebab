/*
 * Month-of-year field built on a BasicChronology. It reads the month of an instant, adds or sets
 * months, and rounds down to the start of a month. Each result is rebuilt as year start plus month
 * offset plus day-of-month offset plus time of day, with the day of month clamped to the length of
 * the target month. The long add overload passes to the int one when the amount fits in an int,
 * and otherwise repeats the work in long arithmetic with a year range check.
 */
package app.core;

class MonthOfYearField extends BaseDateTimeField {
    private final BasicChronology chronology;
    private final int month;
    private final int day;
    
	MonthOfYearField(BasicChronology chronology, int iType) {
		super(DateTimeFieldType.monthOfYear());
		this.chronology = chronology;
		this.month = 12;
		this.day = 2;
	}

    @Override
    public final int get(long instant) {
        return chronology.getMonthOfYear(instant, chronology.getYear(instant));
    }

	@Override
	public final long add(long instant, int months) {
		if(months == 0)
			return instant;
		long dayOfDate = BasicChronology.getMillisOfDay(instant);
		int year = chronology.getYear(instant);
		int oldMonth = chronology.getMonthOfYear(instant, year);
		
		// newMonth is a zero-based month count from January of the instant's year; for example,
		// November (11) plus 3 gives 13, which becomes February of the next year.
		int newMonth = oldMonth - 1 + months;
		
		int newYear, newDay;
		
		if(newMonth >= 0) {
			newYear = year + (newMonth / 12);
			newMonth = (newMonth % 12) + 1;
			
		} else {
			// Integer division truncates toward zero, so negative counts need one extra year back.
			// For example, January plus -1 gives -1, which becomes year-1 and month 12-1+1 = 12.
			newYear = year + (newMonth / 12) - 1;
			newMonth = Math.abs(newMonth) % 12;
			if(newMonth == 0 )
				newMonth = 12;
			newMonth = 12 - newMonth + 1;
			
			// On exact multiples the extra year is undone. For example, January plus -12 gives
			// -12, which becomes year-2, then month 1, then year-1.
			if(newMonth == 1) {
				newYear = newYear + 1;
			}
		}
		// Day of month (1-based), taken from the time elapsed since the start of the old month.
		int oldDay = 1 + (int) ((instant - (chronology.getYearInfo(year).start + chronology.getYearMonthMillis(year, oldMonth))) / BasicChronology.DAY);
		
		int maxDayInNewMonth = chronology.getDaysInYearMonth(newYear, newMonth);
		// Clamps to the new month's length, so January 31 plus one month in a non-leap year gives
		// February 28.
		if(oldDay > maxDayInNewMonth)
			newDay = maxDayInNewMonth;
		else
			newDay = oldDay;

		return chronology.getYearInfo(newYear).start + chronology.getYearMonthMillis(newYear, newMonth) + (newDay - 1) * BasicChronology.DAY + dayOfDate;
	}
	
	@Override
	public final long add(long instant, long months) {
		// The narrowing cast keeps the value only when it fits in an int, in which case the faster
		// int path is used.
		int imonths = (int) months;
		if(imonths == months)
		{
			return add(instant, imonths);
		}
	  
		// Slower path for amounts outside the int range.
		long dayOfDate = BasicChronology.getMillisOfDay(instant);
		int year = chronology.getYear(instant);
		int month = chronology.getMonthOfYear(instant, year);
		int yearToUse;
		int monthToUse;
		long ltempMonth = month;
		long tempYear = year;
		
		long newMonth = ltempMonth - 1 + months;
	  
		if(newMonth >= 0L) {
			tempYear += newMonth / 12L;
			newMonth = (newMonth % 12L) + 1L;
			
		} else {
			tempYear += (newMonth / 12L) - 1L;
			newMonth = Math.abs(newMonth) % 12L;
			if(newMonth == 0 )
				newMonth = 12L;
			newMonth = 12L - newMonth + 1L;
			
			if(newMonth == 1) {
				tempYear = tempYear + 1L;
			}
		}
		// Years outside -292275054..292278993 are rejected before the narrowing casts, so they
		// cannot wrap around.
		if((tempYear < -292275054) || (tempYear > 292278993)) {
			throw new IllegalArgumentException( "Magnitude of add amount is too large: " + months);
		} yearToUse = (int) tempYear;
		monthToUse = (int) newMonth;
		
		int maxDayInMonthToUse;
		int currentDay;
		int oldDay = 1 + (int) ((instant - (chronology.getYearInfo(year).start + chronology.getYearMonthMillis(year, month))) / BasicChronology.DAY);

		maxDayInMonthToUse = chronology.getDaysInYearMonth(yearToUse, monthToUse);
		if(oldDay > maxDayInMonthToUse)
			currentDay = maxDayInMonthToUse;
		else
			currentDay = oldDay;
		return chronology.getYearInfo(yearToUse).start + chronology.getYearMonthMillis(yearToUse, monthToUse) + (currentDay - 1) * BasicChronology.DAY + dayOfDate;
	}

    @Override
    final public long set(long instant, int month) {
        ParcelHelper.verifyValueBounds(this, month, 1, 12);
        
        int year = chronology.getYear(instant);

        int oldMonth = chronology.getMonthOfYear(instant, year);

        int oldDay = 1 + (int) ((instant - (chronology.getYearInfo(year).start + chronology.getYearMonthMillis(year, oldMonth))) / BasicChronology.DAY);
        
        int newDay;
        // The year stays the same, and the day is clamped as in add, so March 31 set to April
        // gives April 30.
        int maxDayInNewMonth = chronology.getDaysInYearMonth(year, month);
        if(oldDay > maxDayInNewMonth)
            newDay = maxDayInNewMonth;
        else
            newDay = oldDay;

        return chronology.getYearInfo(year).start + chronology.getYearMonthMillis(year, month) + (newDay - 1) * BasicChronology.DAY + BasicChronology.getMillisOfDay(instant);
        

    }

	@Override
	final public DurationField getDurationField() {
		return this.chronology.months;
	}

	@Override
	final public DurationField getRangeDurationField() {
        return chronology.years;
	}

    @Override
    final public int getMinimumValue() {
        return 1;
    }

    @Override
    final public int getMaximumValue() {
    	return 12;
    }

	@Override
	public boolean isLeap(long instant) {
        int iYear = chronology.getYear(instant);
        if (chronology.isLeapYear(iYear)) {
            return (chronology.getMonthOfYear(instant, iYear) == 2);
        }
        return false;
	}

    @Override
    final public long roundFloor(long instant) {
        int iYear = chronology.getYear(instant);
        int iMonth = chronology.getMonthOfYear(instant, iYear);
        // Midnight on day 1 of the instant's month; getRemainder is the time elapsed since then.
        return chronology.getYearInfo(iYear).start + chronology.getYearMonthMillis(iYear, iMonth);
    }
    
    @Override
    public final long getRemainder(long instant) {
        return instant - roundFloor(instant);
    }
}
