/*
 * Shows the preferences defined in R.xml.pref_settings. The result is set to RESULT_OK at
 * creation, so leaving with back still reports it.
 */
package com.obdalix.fakecall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
        // Main2Activity re-reads the settings only on RESULT_OK
        setResult(RESULT_OK);
    }
}
