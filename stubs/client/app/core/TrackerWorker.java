// Stand-in for the analytics client's background worker (not available here): takes the messages the app sends;
// it records and sends nothing.
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TrackerWorker {
    public static final int SYNC = 2;
    public static final int MSG_STOP = 12;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Queue queue = new Queue();

    public static class Queue {
        public void runMessage(Message message) {
        }
    }
}
