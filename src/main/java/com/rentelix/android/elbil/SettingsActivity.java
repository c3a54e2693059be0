package com.rentelix.android.elbil;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (menu item preferences). The preferences are stored in the default shared
 * preferences, where the station list and the map read them.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
