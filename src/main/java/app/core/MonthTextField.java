package app.core;

import java.util.Locale;

/**
 * Text-based field for month of year, such as 'August' or 'Aug'.
 */
final class MonthTextField extends MonthOfYearField {
  MonthTextField(CalendarChronology iChronology) {
    super(iChronology, 2);
  }

  @Override
  public final String getMonthName(int m, Locale locale) {
    // m is 1-based, from 1 to 12; index 0 holds null.
    return LocaleSymbols.forLocale(locale).months[m];
  }

  @Override
  public final String getShortMonthName(int m, Locale locale) {
    return LocaleSymbols.forLocale(locale).shortMonths[m];
  }

  @Override
  protected final int parseMonth(String text, Locale locale) {
    // Case-insensitive; accepts full names, short names or "1" to "12", and throws otherwise.
    Integer m = LocaleSymbols.forLocale(locale).monthIndex.get(text);
    if (m == null) {
      throw new FieldValueException(FieldType.monthOfYear(), text);
    }
    return m;
  }

  @Override
  public final int getMaxLength(Locale locale) {
    // Covers full names only, not short ones.
    return LocaleSymbols.forLocale(locale).maxMonthLength;
  }
}
