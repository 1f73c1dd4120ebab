/*
 * Signals a local time that falls inside a time-zone offset gap, with either a caller-supplied
 * message or one built from the local millis and an optional zone name.
 */
package app.core;

public final class IllegalInstantException extends IllegalArgumentException
{
  public IllegalInstantException(String message)
  {
    super(message);
  }
  
  public IllegalInstantException(long instantLocal, String zone)
  {
    super(buildMessage(instantLocal, zone));
  }
  
  private static String buildMessage(long instantLocal, String zone)
  {
    DateFormatter dtf = DateTimeFormats.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    // Local millis are read in UTC so the printed fields show the wall-clock value as given.
    DateTime dt = new DateTime(instantLocal, ChronologyFactory.utc());
    DateTimePrinter printer = dtf.printer;
    if (printer == null)
    {
      throw new UnsupportedOperationException("Printing not supported");
    }
    StringBuffer buffer = new StringBuffer(printer.estimatePrintedLength());
    dtf.printTo(buffer, dt);
    // The zone suffix is added only when a zone name is given.
    return "Illegal instant due to time zone offset transition (daylight savings time 'gap'): " + buffer.toString() + (zone != null ? " (" + zone + ")" : "");
  }
}
