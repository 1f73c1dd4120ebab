/*
 * Receives push message intents and decides whether to post a system notification for them.
 * Send-error and deleted-messages types are acknowledged without a notification. Other messages
 * are notified only when ChatService is not among the running services, or when the type is
 * "reward", and only if no stored ChatMessage already matches their uid and timestamp.
 * showNotification reads the user's alert settings and builds a notification whose tap opens
 * ChatActivity or RewardActivity. Chat notifications are posted from the callbacks of a
 * BitmapListener that is kept in BitmapListener.LOADING while Picasso loads the sender's image.
 */
package com.alvatro.cyfr.connection;

import android.support.v4.app.TaskStackBuilder;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.alvatro.cyfr.ChatActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.Conversation;
import com.squareup.picasso.Picasso;

import app.core.BaseMessage;
import app.core.BitmapListener;
import app.core.ChatMessage;
import app.core.ChatService;
import app.core.ContactResolver;
import app.core.GcmHelper;
import android.support.v4.app.NotificationCompat;
import app.core.RewardActivity;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The helper is initialised with the context before the message type is read from the
        // intent.
        GcmHelper.init(context);

        String messageType = GcmHelper.getMessageType(intent);

        // Both of these types skip straight to setResultCode with nothing shown.
        if ("send_error".equals(messageType) ||
                "deleted_messages".equals(messageType)) {
        } else {

            String type = intent.getStringExtra("type");

            // While the chat service runs it shows chat messages itself; rewards are always notified.
            if (!isCyfrServiceRunning(context) || "reward".equals(type)) {

                try {
                    // A message already stored under the same uid and parsed timestamp returns
                    // here, which also skips setResultCode. If the lookup or the parsing throws,
                    // the catch lets the notification go ahead.
                    if (ChatMessage.exists(intent.getExtras().getString("uid"),
                            BaseMessage.parseTimestamp(intent.getExtras().getString("timestamp"))))
                        return;
                } catch (Exception e) {
                }

                showNotification(context, intent);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Chooses a branch by the "type" extra. Any other type, or an alert turned off in settings,
     * posts nothing. Settings default to message and reward alerts on and vibration off.
     */
    public static void showNotification(Context context, Intent intent) {
        // With readAgain false, the XML defaults are written only if they have not been applied
        // before, so user changes are kept.
        PreferenceManager.setDefaultValues(context, R.xml.app_settings, false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean msgAlert = settings.getBoolean(context.getString(R.string.key_msg), true);
        boolean achAlert = settings.getBoolean(context.getString(R.string.key_ach), true);
        boolean vibrate = settings.getBoolean(context.getString(R.string.key_vib), false);

        // Sound is always on, and vibration is OR-ed in as an extra flag, for example
        // DEFAULT_SOUND | DEFAULT_VIBRATE when vibrate is set.
        int defaults = Notification.DEFAULT_SOUND;

        if (vibrate)
            defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String uid = intent.getExtras().getString("uid");
        String displayName = intent.getExtras().getString("title");

        String type = intent.getExtras().getString("type");

        if (msgAlert && ("chat".equals(type) || "groupchat".equals(type))) {
            BaseMessage.parseTimestamp(intent.getExtras().getString("timestamp"));
            Intent notificationIntent = new Intent(context, ChatActivity.class);
            notificationIntent.setAction("Chat");
            notificationIntent.putExtra("uid", uid);

            // The title comes from the local contact first, then the "title" extra, then the
            // Conversation lookup, and falls back to the uid if all of these are null.
            if (ContactResolver.hasContact(uid))
                displayName = ContactResolver.getContact(uid).getDisplayName();
            else if (displayName == null)
                displayName = Conversation.getDisplayName(uid);

            notificationIntent.putExtra("display_name", displayName);
            notificationIntent.putExtra("type", type);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notificationIntent);
            // The request code is uid.hashCode(), so each conversation has its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes that one's extras for a newer message rather than
            // keeping stale ones.
            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(uid.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon))
                    .setContentTitle(displayName == null ? uid : displayName)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("message")))
                    .setContentText(intent.getExtras().getString("message"))
                    .setDefaults(defaults)
                    .setLights(0xFFFF6600, 1000, 1000)
                    .setAutoCancel(true);

            // An empty pattern keeps the notification from vibrating when vibration is off.
            if (!vibrate)
                notification.setVibrate(new long[0]);


            // The notification is posted with the picture once it arrives, or without it if the
            // load fails. Both posts use the same tag and id, so a post replaces an earlier one.
            BitmapListener loadListener = new BitmapListener() {
                // Posts the text-style notification built above under tag uid and id
                // uid.hashCode().
                @Override
                public void onLoadStarted() {
                    notification.setContentIntent(resultPendingIntent);
                    notificationManager.notify(intent.getExtras().getString("uid"), intent.getExtras().getString("uid").hashCode(), notification.build());
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Swaps the text style for a picture style, with the message moved into the
                    // summary line, then posts again under the same tag and id.
                    notification.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setSummaryText(intent.getExtras().getString("message")));
                    notification.setContentIntent(resultPendingIntent);
                    notificationManager.notify(intent.getExtras().getString("uid"), intent.getExtras().getString("uid").hashCode(), notification.build());
                }
            };
            // Picasso keeps only a weak reference to its target, so the listener is also held in
            // this collection to stay reachable until a callback fires.
            BitmapListener.LOADING.add(loadListener);
            Picasso.with(context)
                    .load(intent.getExtras().getString("image_url") + "?s=256")
                    .into(loadListener);

        } else if (achAlert && "reward".equals(type)) {
            final Intent notificationIntent = new Intent(context, RewardActivity.class);
            notificationIntent.putExtra("key", intent.getExtras().getString("key"));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notificationIntent);
            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(intent.getExtras().getString("key").hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon))
                    .setContentTitle(context.getString(R.string.achievement_unlocked))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("message")))
                    .setContentText(intent.getExtras().getString("message"))
                    .setDefaults(defaults)
                    .setLights(0xFFFF6600, 1000, 1000)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent);
            if (!vibrate)
                notification.setVibrate(new long[0]);
            // Unlike the chat branch, this one is posted at once, with the content intent already
            // set.
            notificationManager.notify(intent.getExtras().getString("key"), intent.getExtras().getString("key").hashCode(), notification.build());
        }
    }

    /**
     * Compares every running service's class name with ChatService's canonical name.
     * Integer.MAX_VALUE puts no limit on how many entries are returned.
     */
    private static boolean isCyfrServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (ChatService.class.getCanonicalName().equals(service.service.getClassName()))
                return true;
        return false;
    }

}
