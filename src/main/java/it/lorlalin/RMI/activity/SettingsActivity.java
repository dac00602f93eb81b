package it.lorlalin.RMI.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.lorlalin.RMI.R;

/**
 * Settings screen, opened from the drawer. It writes the default shared preferences that Utils
 * reads: pref_defaultSite, pref_secstorefresh_text and pref_secstosenddata_text (as strings), and
 * its account entry opens AccountListActivity.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
