/*
 * Caches date text per locale, taken from DateFormatSymbols: names of eras, weekdays, months and
 * AM/PM, their greatest lengths, and case-insensitive maps from names or numbers back to field
 * values. forLocale first looks in a 64-slot array indexed by the locale's identity hash. It takes
 * a slot entry only if it was built for that same Locale object. On a miss it checks a WeakHashMap
 * under that map's lock, builds the entry if needed, and stores it back into the slot. Weekdays
 * run Monday=1 to Sunday=7 and months 1 to 12, with slot 0 left null.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class LocaleSymbols {

  /**
   * Slot writes happen outside the lock; a reader that finds another locale's entry falls through
   * to the map.
   */
  private final static LocaleSymbols[] CACHE = new LocaleSymbols[64];

  private static WeakHashMap<Locale, LocaleSymbols> CACHE_BY_LOCALE;

  static {
    CACHE_BY_LOCALE = new WeakHashMap<Locale, LocaleSymbols>();
  }

  /**
   * Weak, so the cache does not hold the locale; a cleared reference simply fails the identity
   * check.
   */
  private final WeakReference<Locale> localeRef;

  final String[] eras;

  final String[] weekdays;

  final String[] shortWeekdays;

  final String[] months;

  final String[] shortMonths;

  final String[] amPmStrings;

  final int maxErasLength;

  final int maxWeekdayLength;
  private final int maxShortWeekdayLength;

  final int maxMonthLength;
  private final int maxShortMonthLength;

  final int maxAmPmLength;

  final TreeMap<String, Integer> eraIndex;

  final TreeMap<String, Integer> weekdayIndex;

  final TreeMap<String, Integer> monthIndex;

  public static LocaleSymbols forLocale(Locale locale) {
    if (locale == null) {
      locale = Locale.getDefault();
    }

    // & 63 keeps the low six bits, giving slots 0 to 63; a hash of 130 lands in slot 2.
    int index = System.identityHashCode(locale) & 63;
    LocaleSymbols symbols = CACHE[index];

    // Compares Locale identity, so an equal but distinct Locale object misses the slot and is
    // found in the map, which matches by equals.
    if (symbols == null || symbols.localeRef.get() != locale) {
      synchronized (CACHE_BY_LOCALE) {
        symbols = CACHE_BY_LOCALE.get(locale);
        if (symbols == null) {
          symbols = new LocaleSymbols(locale);
          CACHE_BY_LOCALE.put(locale, symbols);
        }
      }
      CACHE[index] = symbols;
    }

    return symbols;
  }

  /** @param src zero-based, 12 elements */
  private static String[] monthsOneBased(String[] src) {
    // Index 0 stays null; src[0], the first month, lands in dst[1].
    String[] dst = new String[13];
    for (int i = 1; i < 13; i++) {
      dst[i] = src[i - 1];
    }
    return dst;
  }

  /** Put day-of-week Sunday=7, Monday=1, Tuesday=2, ..., Saturday=6 */
  private static String[] reorderWeekdays(String[] src) {
    String[] dst = new String[8];
    for (int i = 1; i < 8; i++) {
      // Shift
      dst[i] = src[(i < 7) ? (i + 1) : 1];
    }
    return dst;
  }

  private static void putNames(TreeMap<String, Integer> map, String[] names, Integer[] values) {
    // Null names are skipped, such as slot 0 of the renumbered arrays. Because the loop runs
    // backwards, the lowest index wins when a name repeats.
    for (int i = names.length; --i >= 0; ) {
      String name = names[i];
      if (name != null) {
        map.put(name, values[i]);
      }
    }
  }

  /** @param numbers boxed values, indexed by the number they hold */
  private static void putNumbers(TreeMap<String, Integer> map, int max, Integer[] numbers) {
    // Adds the keys "1" to max, so numeric text parses through the same map.
    for (int i = 1; i <= max; i++) {
      map.put(String.valueOf(i).intern(), numbers[i]);
    }
  }

  private static int maxLength(String[] a) {
    int max = 0;
    for (int i = a.length; --i >= 0; ) {
      String s = a[i];
      if (s != null) {
        int len = s.length();
        if (len > max) {
          max = len;
        }
      }
    }
    return max;
  }

  private LocaleSymbols(Locale locale) {
    localeRef = new WeakReference<Locale>(locale);

    DateFormatSymbols dfs = DateTimeUtils.getDateFormatSymbols(locale);

    eras = dfs.getEras(); // Index 0 = BCE, 1 = CE.
    weekdays = reorderWeekdays(dfs.getWeekdays());
    shortWeekdays = reorderWeekdays(dfs.getShortWeekdays());
    months = monthsOneBased(dfs.getMonths());
    shortMonths = monthsOneBased(dfs.getShortMonths());
    amPmStrings = dfs.getAmPmStrings(); // Index 0 = AM, 1 = PM.

    // Boxed values 0 to 12, shared as map values by all three indexes.
    Integer[] integers = new Integer[13];
    for (int i = 0; i < 13; i++) {
      integers[i] = i;
    }

    eraIndex = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    putNames(eraIndex, eras, integers);
    // English also accepts BCE and CE, mapped to eras 0 and 1.
    if ("en".equals(locale.getLanguage())) {
      eraIndex.put("BCE", integers[0]);
      eraIndex.put("CE", integers[1]);
    }

    // Full, short and numeric forms resolve through one case-insensitive lookup; in English,
    // "monday", "MON" and "1" all give 1.
    weekdayIndex = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    putNames(weekdayIndex, weekdays, integers);
    putNames(weekdayIndex, shortWeekdays, integers);
    putNumbers(weekdayIndex, 7, integers);

    monthIndex = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    putNames(monthIndex, months, integers);
    putNames(monthIndex, shortMonths, integers);
    putNumbers(monthIndex, 12, integers);

    // Lengths are counted in chars, null entries are ignored, and an empty array gives 0.
    maxErasLength = maxLength(eras);
    maxWeekdayLength = maxLength(weekdays);
    maxShortWeekdayLength = maxLength(shortWeekdays);
    maxMonthLength = maxLength(months);
    maxShortMonthLength = maxLength(shortMonths);
    maxAmPmLength = maxLength(amPmStrings);
  }
}
