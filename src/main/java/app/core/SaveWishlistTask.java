/*
 * Handles the result of saving a wishlist from the details screen. A null result shows an error
 * dialog; a saved result reschedules its reminder alarm and closes the activity. The original
 * wishlist, read from the launching intent, identifies the alarm to cancel.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.alvatro.cyfr.models.Wishlist;

final class SaveWishlistTask extends Wishlist.SaveTask {

	private WishlistDetailsActivity activity;
	private Wishlist original;

	SaveWishlistTask(WishlistDetailsActivity activity, Wishlist original) {
		super();
		this.activity = activity;
		this.original = original;
	}


	@Override
	public final void onPreExecute() {
	}


	@Override
	public final void onPostExecute(Wishlist result) {
		if(result == null) {
			android.support.v4.app.FragmentManager fragmentManager = null;
			if ((fragmentManager = activity.getSupportFragmentManager()) != null) {
				// Any dialog already under the "dialog" tag is made non-cancelable before the
				// error dialog is shown under the same tag.
				android.support.v4.app.Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					if (prev instanceof android.support.v4.app.DialogFragment) {
						((android.support.v4.app.DialogFragment) prev).setCancelable(false);
					}
				}
			}

			if ((fragmentManager = activity.getSupportFragmentManager()) != null) {
				WishlistDetailsActivity.ErrorDialogFragment newFragment = new WishlistDetailsActivity.ErrorDialogFragment();
				newFragment.show(fragmentManager.beginTransaction(), "dialog");
			}
			return;
		}

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		if (original.getServerId() != null) {
			if (!activity.reminderSwitch.isChecked() || activity.wishlist.getReminder() != original.getReminder()) {
				alarmManager.cancel(WishlistDetailsActivity.createPendingIntent(original));
			}
		}

		// Setting an alarm with a matching PendingIntent replaces any alarm still pending for it.
		if (result.getOnOff()) {
			PendingIntent alarmIntent = WishlistDetailsActivity.createPendingIntent(result);
			alarmManager.set(AlarmManager.RTC_WAKEUP, result.getReminder(), alarmIntent);
		}


		activity.finish();

	}
}
