/*
 * Shows a preference row that logs the user out when clicked. The click listener calls
 * User.logout, and the account manager callback then starts an activity through ActivityLauncher
 * using the context of the clicked preference.
 */
package app.core;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.alvatro.cyfr.models.User;

public class LogoutPreference extends Preference {
    public LogoutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors install this same listener, so the logout behaviour is present
        // whichever constructor inflates the preference.
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                User.logout(new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        // This runs only once the logout callback fires, so the next screen starts
                        // after logout has finished. The future's Boolean result is not read.
                        Context ctx = preference.getContext();
                        ActivityLauncher.launchActivity(ctx, 0);
                    }
                });

                // Returning true tells the preference framework the click was handled.
                return true;
            }
        });
    }

    public LogoutPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                User.logout(new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        Context ctx = preference.getContext();
                        ActivityLauncher.launchActivity(ctx, 0);
                    }
                });

                return true;
            }
        });
    }
}
