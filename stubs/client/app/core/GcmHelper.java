// Stand-in for Google Cloud Messaging's client (play-services-gcm, not available here): push registration gives
// a stable local id per sender id, and the message type is read from the intent. Nothing is sent anywhere.
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GcmHelper {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    public static synchronized String register(String senderId) {
        SharedPreferences prefs = sContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String id = prefs.getString(senderId, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(senderId, id).commit();
        }
        return id;
    }
}
