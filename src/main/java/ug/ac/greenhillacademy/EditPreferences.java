package ug.ac.greenhillacademy;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings, kept in the default shared preferences (see res/xml/preferences.xml).
 */
public class EditPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
