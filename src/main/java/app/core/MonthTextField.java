/*
 * A month-of-year field that formats and parses month names through the cached LocaleSymbols for a
 * locale. Month values index the one-based name arrays directly. Parsing accepts full names, short
 * names or the numbers 1 to 12 in any letter case, and throws IllegalFieldValueException for
 * anything else.
 */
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
  public final String getAsIntText(int m, Locale locale) {
    return LocaleSymbols.forLocale(locale).months[m];
  }

  @Override
  public final String getAsShortIntText(int m, Locale locale) {
    return LocaleSymbols.forLocale(locale).shortMonths[m];
  }

  @Override
  public final int parseInteger(String text, Locale locale) {
    Integer m = LocaleSymbols.forLocale(locale).monthIndex.get(text);
    if (m == null) {
      throw new IllegalFieldValueException(DateTimeFieldType.monthOfYear(), text);
    }
    return m;
  }

  @Override
  public final int getMaximumTextLength(Locale locale) {
    return LocaleSymbols.forLocale(locale).maxMonthLength;
  }
}
