/*
 * Shows the preference screen from R.xml.preferences and keeps back from closing it while
 * syncActivatePref is checked and passwordPref has no text.
 */
package de.drarotra.timetracker.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import de.drarotra.timetracker.R;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents the preferences for the application.
 * 
 */
public class Preferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back with sync checked and a null or empty password shows a toast and returns false
        // without calling super.onKeyDown, so the screen stays open. Every other key, and back in
        // every other case, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CheckBoxPreference active =
                    (CheckBoxPreference) getPreferenceScreen().findPreference("syncActivatePref");
            if (active.isChecked()) {
                EditTextPreference pass =
                        (EditTextPreference) getPreferenceScreen().findPreference("passwordPref");
                if (StringUtils.isEmpty(pass.getText())) {
                    Toast.makeText(this, getString(R.string.toast_password_required),
                            Toast.LENGTH_SHORT).show();
                    return handled;
                }
            }
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }
}
