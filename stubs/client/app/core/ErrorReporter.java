// Stand-in for the crash-reporting client (not available here): keeps the calls the app makes; it records and
// sends nothing.
package app.core;

import android.content.Context;

public class ErrorReporter {
    public static void init(Context context, String apiKey) {
    }

    public static void report(Throwable e) {
    }
}
