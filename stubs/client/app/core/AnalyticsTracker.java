// Stand-in for the analytics client (not available here): one tracker per token with the members the app calls;
// it records and sends nothing.
package app.core;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns one shared tracker per token, created on first request and reused after. The tracking,
 * identify and id calls have empty bodies, and getPendingRecord always gives null.
 */
public class AnalyticsTracker {
    private static final Map<String, AnalyticsTracker> sTrackers = new HashMap<>();

    public String distinctId;
    public final People people = new People(this);
    public final TrackerWorker worker = new TrackerWorker();

    public static synchronized AnalyticsTracker create(Context context, String token) {
        AnalyticsTracker tracker = sTrackers.get(token);
        if (tracker == null) {
            tracker = new AnalyticsTracker();
            sTrackers.put(token, tracker);
        }
        return tracker;
    }

    public void track(String event, JSONObject properties) {
    }

    public void identify() {
    }

    public static void setPeopleId(AnalyticsTracker tracker, String id) {
    }

    public static void writeIds(AnalyticsTracker tracker) {
    }

    public static Object getPendingRecord(AnalyticsTracker tracker) {
        return null;
    }

    public static void pushPendingRecord(AnalyticsTracker tracker) {
    }

    public static class People {
        public final AnalyticsTracker tracker;

        People(AnalyticsTracker tracker) {
            this.tracker = tracker;
        }

        public void set(JSONObject properties) {
        }
    }
}
