/*
 * On each broadcast, reads chat messages from a content provider and sends each message's payload
 * to the server as an HTTP PUT on a background task. An "_id" extra selects one message; without
 * it, every message with status 2 or 3 is picked. When the PUT succeeds, the stored payload is
 * rewritten with an empty card body and a timer of -1 and the message is marked timed-complete. A
 * failed request or an unreadable payload sets error state 0, and if reading the messages throws,
 * the receiver schedules itself again through AlarmManager ten seconds later.
 */
package app.core;

import com.squareup.okhttp.OkHttpClient;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TimerSyncReceiver extends BroadcastReceiver {

    /**
     * Bytes from which decodeClassName builds the name of the class whose getContentResolver
     * method is invoked on the context.
     */
    private static final byte[] encodedClassName = {81, -41, -88, -122, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};
    /**
     * One client is created when the class loads and shared by every sync task.
     */
    private static OkHttpClient connector;

    static {
        connector = new OkHttpClient();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 means no id was given, which switches the query to the status filter.
        long messageID = intent.getLongExtra("_id", -1);
        try {
            Cursor cursor = null;
            ContentResolver resolver;
            try {
                // The resolver comes from a reflected no-argument call on the context, so any
                // failure here reaches the outer catch and schedules a retry.
                resolver = (ContentResolver) Class.forName(decodeClassName()).getMethod("getContentResolver").invoke(context);
            } catch (Throwable reflectionError) {
                // Rethrow the exception raised by the reflected call itself
                throw sneakyThrow(reflectionError.getCause());
            }
            if (messageID == -1) {
                cursor = resolver.query(ChatMessage.CONTENT_URI, ChatMessage.ALL, "status = ? OR status = ?", new String[]{"2", "3"}, null);
            } else {
                cursor = resolver.query(ChatMessage.CONTENT_URI, ChatMessage.ALL, "_id = ?", new String[]{String.valueOf(messageID)}, null);
            }
            while (cursor.moveToNext()) {
                // The payload and id are copied into finals before the task starts because
                // onPostExecute reads them later, after the cursor has moved on or been closed.
                final String payloadJson = cursor.getString(cursor.getColumnIndex("payload"));
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                new TimerSyncTask() {
                    @Override
                    public final void onPostExecute(Boolean result) {
                        if (result) {
                            try {
                                ChatMessage message = MainApplication.getMapper().readValue(payloadJson, ChatMessage.class);
                                // Clear the card's body and timer, then mark the message as complete.
                                Card card = (Card) message.getPayload();
                                card.mBody = new Card.Body();
                                card.setTimer(-1);
                                message.setPayload(card);
                                ChatMessage.setTimedComplete(id, MainApplication.getMapper().writeValueAsString(message));
                            } catch (Exception parseError) {
                                ChatMessage.setErrorStateForID(id, 0);
                            }
                        } else {
                            ChatMessage.setErrorStateForID(id, 0);
                        }
                    }
                }.execute(payloadJson);
            }
            // Tasks are started but not awaited, and each one already holds its own payload and
            // id, so closing here does not affect them.
            cursor.close();
        } catch (Exception e) {
            AlarmManager alarmMgr = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent retryIntent = new Intent(MainApplication.getInstance(), TimerSyncReceiver.class);
            // The retry intent carries no "_id", so a retry rescans every message with status 2 or
            // 3, not only one message.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(MainApplication.getInstance(), 0, retryIntent, 0);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, alarmIntent);
            e.printStackTrace();
        }
    }

    /**
     * Builds 23 bytes, starting from the value 97. Each following byte is the previous one minus
     * the next entry of encodedClassName, starting at index 4, minus 8.
     */
    private static String decodeClassName() {
        byte[] encoded = encodedClassName;
        int value = 97;
        int sourceIndex = 3;
        int targetIndex = 0;
        byte[] decoded = new byte[23];
        while (true) {
            decoded[targetIndex] = (byte) value;
            if (targetIndex == 22) {
                return new String(decoded, 0);
            }
            sourceIndex++;
            targetIndex++;
            value = value - encoded[sourceIndex] - 8;
        }
    }

    /**
     * The unchecked cast to the type parameter lets a checked exception escape without being
     * declared, and the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static abstract class TimerSyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return sendTimerUpdate(params);
        }

        /**
         * Returns true only when the PUT completes with status 200; any exception, including a
         * non-200 response, a malformed URL or an empty params array, gives false.
         */
        private static Boolean sendTimerUpdate(String... params) {
            try {
                String payloadJson = params[0];
                String url = MainApplication.getInstance().getString(R.string.server_url) + MainApplication.getInstance().getString(R.string.timer_sync);
                URL timerSyncUrl = new URL(url);
                HttpURLConnection urlConnection = connector.open(timerSyncUrl);
                OutputStream os = null;
                try {
                    // Each request carries Basic authentication built from the user's
                    // authentication string, encoded by Base64Util.
                    urlConnection.addRequestProperty("Authorization", "Basic " + Base64Util.encode(User.getAuthenticationString().getBytes()));
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("PUT");
                    os = urlConnection.getOutputStream();
                    os.write(payloadJson.getBytes());
                    os.flush();
                    // The stream is closed before the response is read, and the finally block
                    // closes it again so that it is also closed when an earlier step throws.
                    os.close();
                    // Only 200 counts as success; other 2xx codes such as 201 or 204 are treated
                    // as failures.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Unexpected HTTP response: " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                    }
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

    }

}
