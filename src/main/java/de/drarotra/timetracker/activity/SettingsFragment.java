/*
 * Builds the settings screen: once the fragment is created, it loads the preference hierarchy
 * declared in the preferences XML resource.
 */
package de.drarotra.timetracker.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.drarotra.timetracker.R;

/**
 * Shows the preferences inside SettingsFragmentActivity.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
