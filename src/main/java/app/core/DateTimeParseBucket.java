/*
 * Collects parsed date-time field values and turns them into a UTC millisecond instant. Callers
 * add fields through saveField, and parseMillis sorts them, widest unit first. It applies them
 * twice to the starting local instant in a UTC chronology, then converts the result with the fixed
 * offset or the zone. SavedState snapshots the zone, offset and field array so a parse can roll
 * back. The shared flag makes the next write copy the array instead of changing a snapshot.
 */
package app.core;

import java.util.Arrays;
import java.util.Locale;

public final class DateTimeParseBucket
{
  private final long millis;
  /**
   * UTC form of the given chronology, so fields are set in local time and the zone is applied only
   * at the end of parseMillis.
   */
  final Chronology chronology;
  Locale locale;
  /**
   * Fixed offset in milliseconds; when set it takes precedence over zone in parseMillis.
   */
  public Integer offset;
  public DateTimeZone zone;
  Integer pivotYear;
  private int defaultYear;
  /**
   * Starts with 8 slots; only the first savedFieldsCount entries are valid.
   */
  SavedField[] savedFields;
  int savedFieldsCount;
  /**
   * True while the array is also referenced by a SavedState; any write then copies it first.
   */
  boolean savedFieldsShared;
  Object savedState;

  public DateTimeParseBucket (long instantLocal, Chronology chrono, Locale locale,
      Integer pivotYear, int defaultYear)
  {
    super();

    this.savedFields = new SavedField [8];

    // The zone is taken from the resolved chronology before it is switched to UTC.
    chrono = DateTimeUtils.getChronology(chrono);

    this.millis = instantLocal;
    this.zone = chrono.getZone();
    this.chronology = chrono.withUtc();
    this.locale = locale == null ? Locale.getDefault() : locale;
    this.pivotYear = pivotYear;
    this.defaultYear = defaultYear;
  }

  final void saveField(SavedField field)
  {
    SavedField [] savedFields = this.savedFields;
    int savedFieldsCount = this.savedFieldsCount;

    // Grows by doubling when full (8 slots become 16 on the ninth save). When the array is only
    // shared, it is copied at the same length so the snapshot keeps its entries.
    if (savedFieldsCount == savedFields.length || savedFieldsShared)
    {
      SavedField[] newArray = new SavedField[savedFieldsCount == savedFields.length ?
          (savedFieldsCount * 2) : savedFields.length];

      System.arraycopy (savedFields, 0, newArray, 0, savedFieldsCount);

      this.savedFields = newArray;
      this.savedFieldsShared = false;

      savedFields = newArray;
    }

    // Cleared on every new field.
    this.savedState = null;
    savedFields[savedFieldsCount] = field;
    this.savedFieldsCount = savedFieldsCount + 1;
  }

  /**
   * Returns the instant for the saved fields. The text is used only to prefix error messages and
   * may be null.
   */
  public final long parseMillis(String text)
  {
    SavedField[] savedFields;
    int savedFieldsCount;

    while (true)
    {
      savedFields = this.savedFields;
      savedFieldsCount = this.savedFieldsCount;

      // Clones the array before sorting so that a restored snapshot's array is not reordered.
      if (this.savedFieldsShared)
      {
        this.savedFields = savedFields = this.savedFields.clone ();
        this.savedFieldsShared = false;
      }

      // Both sorts are stable and use compareFields, so larger units come first and equal units
      // keep the order they were saved in.
      if (savedFieldsCount > 10)
      Arrays.sort(savedFields, 0, savedFieldsCount);
      else
      {
        for (int outer = 0; outer < savedFieldsCount; outer ++)
          for (int inner = outer; inner > 0 && savedFields [inner - 1].compareFields (savedFields [inner]) > 0; --inner)
          {
            SavedField swapped = savedFields [inner];
            savedFields [inner] = savedFields [inner - 1];
            savedFields [inner - 1] = swapped;
          }
      }

      // With no fields the instant stays the starting instant before the zone adjustment.
      if (savedFieldsCount <= 0)
        break;

      DurationField weeksField = DurationFieldType.weeks().getField(chronology);
      DurationField daysField = DurationFieldType.days().getField(chronology);
      DurationField rangeField = savedFields [0].iField.getRangeDurationField();

      // compareDurations is reversed, so this stops when the largest field's range is longer than
      // a week or shorter than a day. Between those bounds, a year field with defaultYear is added
      // and the loop sorts again.
      if (compareDurations (rangeField, weeksField) < 0 || compareDurations (rangeField, daysField) > 0)
        break;

      // Add a field with the default value and sort again
      saveField(new SavedField(DateTimeFieldType.year().getField(chronology), defaultYear));
    }

    long l = millis;

    try
    {
      // First pass: each field is set and then floored to its unit, in order from largest to
      // smallest.
      int i = 0;
      int k = savedFieldsCount;
      int m = k;
      while (i < m)
      {
        SavedField saved = savedFields [i];
        l = saved.computeMillis (l, true);
        i = i + 1;
      }

      // Second pass: all fields are set again on the first pass's result, and only the last,
      // smallest field is floored. For example, if hour is last, minutes and seconds left over
      // from the starting instant are cleared.
      i = 0;
      m = k;
      while (i < m)
      {
        SavedField saved = savedFields[i];
        l = saved.computeMillis (l, i == k - 1);
        ++ i;
      }
    }
    catch (IllegalFieldValueException e)
    {
      // Prefixes the field error with the text being parsed, keeping any original message after a
      // colon.
      if (text != null)
      {
        String str = "Cannot parse \"" + text + "\"";
        if (e.message == null)
        {
          e.message = str;
        }
        else if (str != null)
          e.message = str + ": " + e.message;
      }

      throw e;
    }

    if (offset != null)
      l -= offset.intValue();
    else if (zone != null)
    {
      // Local to UTC: subtract the offset that applies at this local time. If the offset at the
      // resulting instant differs, the local time falls in a transition gap, such as a skipped
      // hour, and parsing fails.
      int zoneOffset = zone.getOffsetFromLocal (l);
      l -= zoneOffset;
      if (zoneOffset != zone.getOffset(l))
      {
        String str = "Illegal instant due to time zone offset transition (" + zone + ')';
        String message = text != null ? "Cannot parse \"" + text + "\": " + str : str;
        throw new IllegalInstantException(message);
      }
    }

    return l;
  }

  /**
   * Reverse ordering for sorting: a null or unsupported field sorts before any supported one, and
   * among supported fields the longer duration gives a negative result and so comes first.
   */
  static int compareDurations (DurationField durationField, DurationField durationField2)
  {
    if (durationField == null || !durationField.isSupported()) {
      if (durationField2 == null || !durationField2.isSupported()) {
        return 0;
      }
      return -1;
    }
    else if (durationField2 == null || !durationField2.isSupported()) {
      return 1;
    }
    else {
      return -durationField.compareTo(durationField2);
    }
  }

  /**
   * One parsed value for one field, held either as a number or as text with a locale.
   */
  static final class SavedField implements Comparable
  {
    final DateTimeField iField;
    private int iValue;
    private String iText;
    private Locale iLocale;

    @Override public final int compareTo (Object field) { return compareFields ((SavedField) field); }

    SavedField (DateTimeField field, int value)
    {
      super ();
      iField = field;
      iValue = value;
      iText = null;
      iLocale = null;
    }

    SavedField (DateTimeField field, String text, Locale locale)
    {
      super ();
      iField = field;
      iValue = 0;
      iText = text;
      iLocale = locale;
    }

    /**
     * Sets this field on the instant and, when last is true, floors to the start of the field's
     * unit.
     */
    final long computeMillis (long instant, boolean last)
    {
      long computed;

      if (iText == null)
        computed = iField.set (instant, iValue);
      else
        computed = iField.set (instant, iText, iLocale);

      return last ? iField.roundFloor (computed) : computed;
    }

    /**
     * Orders by the field's own unit first, and by its range only when the units tie.
     */
    public final int compareFields (SavedField field)
    {
      DateTimeField localField = field.iField;
      int result;

      if ((result = compareDurations (iField.getDurationField(), localField.getDurationField())) != 0) return result;

      return compareDurations (iField.getRangeDurationField(), localField.getRangeDurationField());
    }
  }

  /**
   * Captures references to the bucket's current zone, offset and field array without copying the
   * array.
   */
  final class SavedState
  {
    private DateTimeParseBucket owner;
    private DateTimeZone zone;
    private Integer offset;
    private SavedField[] savedFields;
    private int savedFieldsCount;

    SavedState ()
    {
      this.owner = DateTimeParseBucket.this;
      this.zone = DateTimeParseBucket.this.zone;
      this.offset = DateTimeParseBucket.this.offset;
      this.savedFields = DateTimeParseBucket.this.savedFields;
      this.savedFieldsCount = DateTimeParseBucket.this.savedFieldsCount;
    }

    /**
     * Fails only for a bucket other than the one that made the snapshot.
     */
    final boolean restoreState (DateTimeParseBucket owner)
    {
      if (owner != this.owner) {
        return false;
      }
      owner.zone = zone;
      owner.offset = offset;
      owner.savedFields = savedFields;
      // When going back to fewer fields, the shared array may still be referenced by snapshots
      // taken with more fields. Marking it shared makes the next saveField copy it instead of
      // overwriting those slots.
      if (savedFieldsCount < owner.savedFieldsCount)
      {
        owner.savedFieldsShared = true;
      }

      owner.savedFieldsCount = savedFieldsCount;
      return true;
    }
  }
}
