/*
 * Shows the settings screen by loading the app_settings preference XML into the activity when it
 * is created.
 */
package app.core;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.alvatro.cyfr.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.app_settings);
    }
}
