/*
 * Maps a navigation list position to an activity class from a fixed table and starts that
 * activity. launchActivity builds the intent, looks up a class whose name decodeLookupName
 * assembles at run time, and invokes that class's startActivity on the given context by
 * reflection. Any failure, checked or not, leaves unwrapped through sneakyThrow. The nested click
 * listener indexes the same table, so list positions and table indices must line up.
 */
package app.core;

import android.support.v4.widget.DrawerLayout;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.alvatro.cyfr.ContactActivity;
import com.alvatro.cyfr.ConversationActivity;

/**
 * Launches the activity that belongs to a list position.
 */
public final class ActivityLauncher {
    private static final byte[] scrambledBytes = {123, 64, -80, -45, -21, 2, -22, -5, -2,
            -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

    /**
     * Indexed directly by list position, so reordering entries changes which item opens which
     * screen.
     */
    private static final Class[] activities = new Class[] {
            ConversationActivity.class,
            ContactActivity.class,
            AutoResponseActivity.class,
            DazzlComposeActivity.class,
            DictionaryActivity.class,
            WishlistActivity.class,
            OffersWebActivity.class,
            UserProfileActivity.class,
            RewardActivity.class,
            SettingsActivity.class
    };

    public static final void launchActivity(Context context, int optionId) {
        try {
            final Intent intent = new Intent(context, activities[optionId]);
            // If the target already runs in the task, the activities above it are closed instead
            // of another copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                Class.forName(decodeLookupName()).getMethod("startActivity", Intent.class).invoke(context, intent);
            } catch (Throwable ex) {
                // Reflection wraps the invoked method's own exception, so its cause is rethrown to
                // surface the original error.
                throw ex.getCause();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds 23 bytes: the first is 97, and each next one is the previous byte minus the next
     * table entry (positions 4 through 25) minus 8. Each byte becomes a char with a zero high
     * byte.
     */
    private static String decodeLookupName() {
        int pos = 0;
        int index = 3;
        int current = 97;
        byte[] data = scrambledBytes;
        byte[] out = new byte[23];
        while (true) {
            out[pos] = (byte) current;
            if (pos == 22) {
                return new String(out, 0);
            }
            index++;
            pos++;
            current = current - data[index] - 8;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Launches the activity of the clicked item unless it is already showing.
     */
    public static final class ActivityLaunchListener implements AdapterView.OnItemClickListener {

        private DrawerLayout navigator;

        public ActivityLaunchListener(DrawerLayout navigator) {
            this.navigator = navigator;
        }

        public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
            final Class activityClass = adapterView.getContext().getClass();
            // An out-of-range position throws here. Launching is skipped when the hosting activity
            // is already the target, and the drawer closes either way.
            if (!activityClass.equals(activities[position])) {
                ActivityLauncher.launchActivity(adapterView.getContext(), position);
            }
            navigator.closeDrawer(adapterView);
        }
    }

}
