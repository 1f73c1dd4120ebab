package app.core;

import android.text.format.Time;

/**
 * Set to the current time in the given zone when constructed.
 */
final class UtcTime extends Time
{
  private DatabaseHelper helper = null;

  UtcTime (DatabaseHelper helper, String timezoneId)
  {
    super(timezoneId);

    this.helper = helper;
    setToNow();
  }
}
