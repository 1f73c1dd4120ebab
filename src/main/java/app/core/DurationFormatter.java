/*
 * Formats millisecond durations into a PrintWriter as a sign followed by day, hour, minute, second
 * and millisecond units. One static character buffer is reused under a static lock, so concurrent
 * callers take turns.
 */
package app.core;

import java.io.PrintWriter;

public final class DurationFormatter {
    private final static Object lock = new Object();
    private static char[] buffer = new char[24];

    /**
     * An endTime of 0 prints "--"; otherwise endTime minus startTime is written, negative when the
     * start is later.
     */
    public static void writeElapsed(long endTime, long startTime, PrintWriter w) {
        if(endTime == 0) {
            w.print("--");
        }
        else {
            writeDuration(endTime - startTime, w);
        }
    }

    public static void writeZero(PrintWriter w) {
        writeDuration(0L, w);
    }

    // Writes a signed duration such as "+1d2h3m4s5ms"
    private static void writeDuration(long duration, PrintWriter w) {
        synchronized(lock) {
            int signum;
            int off = 0;
            if(buffer.length < 0) {
                buffer = new char[0];
            }
            char[] buf = buffer;
            // Zero prints just "0", with no sign or units.
            if(duration == 0) {
                int pos = 0 + 1;
                buf[0] = '0';
                off = pos;
            }
            else {
                // 43 and 45 are the character codes of '+' and '-'; a negative duration is made
                // positive before it is split.
                if(duration > 0) {
                    signum = 43;
                }
                else {
                    signum = 45;
                    duration = -duration;
                }

                int millis = ((int)(duration % 1000L));
                int secs = ((int)Math.floor(((double)(duration / 1000L))));
                int days = 0;
                int hrs = 0;
                int min = 0;
                if(secs >= 86400) {
                    days = secs / 86400;
                    secs -= days * 86400;
                }

                if(secs >= 3600) {
                    hrs = secs / 3600;
                    secs -= hrs * 3600;
                }

                if(secs >= 60) {
                    min = secs / 60;
                    secs -= min * 60;
                }

                // Leading zero units are skipped, but once one unit is written every smaller unit
                // is written too, because each flag compares the positions around the previous
                // call. For example, 93784005 ms gives +1d2h3m4s5ms and 3600000 ms gives
                // +1h0m0s0ms.
                int pos = off + 1;
                buf[off] = ((char)signum);
                off = appendUnit(buf, days, 'd', pos, false);
                pos = appendUnit(buf, hrs, 'h', off, off != pos);
                off = appendUnit(buf, min, 'm', pos, pos != off);
                pos = appendUnit(buf, secs, 's', off, off != pos);
                // Milliseconds always print, and the 's' added after their 'm' forms "ms".
                off = appendUnit(buf, millis, 'm', pos, true);
                pos = off + 1;
                buf[off] = 's';
                off = pos;
            }

            w.print(new String(buffer, 0, off));
        }
    }

    /**
     * When enabled or val is positive, writes val in up to three digits and then the unit letter;
     * otherwise it returns pos unchanged. A tens digit is forced after a hundreds digit, so 105
     * prints "105".
     */
    private static int appendUnit(char[] buf, int val, char sign, int pos, boolean enabled) {
        if(enabled || val > 0) {
            int off = pos;
            if(val > 99) {
                int pos1 = val / 100;
                buf[pos] = ((char)(pos1 + 48));
                ++pos;
                val -= pos1 * 100;
            }

            if(val > 9 || off != pos) {
                int pos1 = val / 10;
                buf[pos] = ((char) (pos1+48));
                ++pos;
                val -= pos1 * 10;
            }

            buf[pos] = ((char)(val + 48));
            ++pos;
            buf[pos] = sign;
            ++pos;
        }

        return pos;
    }

}
