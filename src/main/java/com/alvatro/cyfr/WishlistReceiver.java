/*
 * Turns a broadcast into a reminder notification for one wishlist item. The host part of the
 * intent's data URI is used as the item's server id. Tapping the notification opens
 * WishlistDetailsActivity on top of ConversationActivity, so back leads to the conversation list.
 * Resources and the notification service are fetched reflectively from the context through a class
 * whose name decode rebuilds from ENCODED.
 */
package com.alvatro.cyfr;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.alvatro.cyfr.models.Wishlist;

import app.core.WishlistDetailsActivity;

public class WishlistReceiver extends BroadcastReceiver {
  private static final byte[] ENCODED = {60, -127, -113, -66, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
      52, 7, 14, -7, 27, 4};

  @Override
  public void onReceive(final Context context, final Intent intent) {
    try {
      try {
        final Wishlist wishlistItem = Wishlist.byServerId(intent.getData().getHost());
        final Intent notificationIntent = new Intent(context, WishlistDetailsActivity.class);
        notificationIntent.putExtra("item", wishlistItem);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(new Intent(context, ConversationActivity.class));
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent, whose extras are
        // replaced by the latest item.
        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // When no item matches the id, nothing is posted.
        if (wishlistItem != null) {
          final NotificationCompat.Builder iconBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_ic_notification);
          final Resources resources;
          try {
            resources = (Resources) Class.forName(decode()).getMethod("getResources", (Class<?>[]) null)
                  .invoke(context, (Object[]) null);
          } catch (final Throwable e) {
            // For a failed invoke this rethrows the called method's own exception instead of the
            // reflection wrapper. Exceptions are then printed by the inner catch, and other
            // throwables reach sneakyThrow.
            throw e.getCause();
          }
          final NotificationCompat.Builder builder = iconBuilder
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_icon))
                .setContentTitle("Reminder: " + wishlistItem.getName())
                .setContentText(wishlistItem.getFor() == null ? null : "For: " + wishlistItem.getFor())
                .setPriority(3)
                .setLights(0xffff6600, 1000, 1000)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
          final Object service;
          try {
            final Object[] args = {Context.NOTIFICATION_SERVICE};
            service = Class.forName(decode()).getMethod("getSystemService", String.class).invoke(context, args);
          } catch (final Throwable e) {
            throw e.getCause();
          }
          final NotificationManager nm = (NotificationManager) service;
          // The fixed id 123 means each new reminder replaces the one already showing.
          nm.notify(123
              , builder.build());

        }
      } catch (final Exception e) {
        e.printStackTrace();
      }
    } catch (final Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Decodes the obfuscated string held in ENCODED
  private static String decode() {
    int index = 0;
    final byte[] data = ENCODED;
    int value = 97;
    int position = 3;
    final byte[] out = new byte[23];
    while (true) {
      out[index++] = (byte) value;
      position++;
      if (index == 23) {
        return new String(out, 0);
      }
      value = data[position] + value - 8;
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
