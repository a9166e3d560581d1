package de.drarotra.timetracker.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import de.drarotra.timetracker.R;

/**
 * The starting point for the settings, which tries to select the correct preference-activity
 * depending on the version of the API.
 * 
 */
public class SettingsFragmentActivity extends AbstractDrawerActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // API 11 or greater => create fragment
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	// start old settings-view
    		Intent intent = new Intent(this, Preferences.class);
    		// Below API 11 only the legacy Preferences activity is started and this one finishes;
    		// no content view or navigation is set up here.
    		startActivity(intent);
    		finish();
        } else {
        	setContentView(R.layout.activity_preferences);
        	setupActionBar();
        	setupNavigation();
        }
	}
	
	/**
	 * The settings screen has no state to restore.
	 */
	@Override
	public void ready() {
		// nothing to be done
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// navigation entry of the settings
		selectItem(NAV_SETTINGS);
	}
}
