/*
 * Drives the settings screens through the UI and checks what lands in the default
 * SharedPreferences and in the service's data. The test first opens the settings screen from the
 * drawer of the launched main screen, then checks its preference list. It taps the sync switch,
 * types a currency and sets a new user name, then waits for that user's data file to be saved.
 * Last, it checks Back handling in the Preferences activity. The steps depend on their order: sync
 * is still on from the earlier tap when Back is pressed there, so the password hint must appear.
 */
package de.drarotra.timetracker.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.*;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Screens {

    /**
     * Sends a full key press, down and then up, so a handler on either phase sees Back; idle then
     * runs whatever the press posted to the main looper, such as a toast or finish.
     */
    private static void back(Preferences screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void settingsShowAndStore() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = AppStart.launch();
        // Pausing and stopping main first gives it the lifecycle it has when the started settings
        // activity covers it.
        main.pause().stop();
        SettingsFragmentActivity settings =
                Screens.<SettingsFragmentActivity>drawer(main.get(), AbstractDrawerActivity.NAV_SETTINGS).get();

        // the fragment of the layout shows xml/preferences: two categories with six settings
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        assertTrue(fragment instanceof SettingsFragment && fragment.isVisible());
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The adapter counts the category headers as rows alongside the settings, so position 1 is
        // the first setting and position 7 the last.
        assertEquals(8, list.getCount());

        // a tap on "Synchronize" stores it; the currency's dialog stores the text
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The boolean preference starts out false, so one tap must flip it and store true.
        assertTrue(prefs.getBoolean("syncActivatePref", false));
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        AlertDialog currency = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) currency.findViewById(android.R.id.edit)).setText("USD");
        currency.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive click is handled through the main looper, so the stored value is
        // only read after idle.
        idle();
        assertEquals("USD", prefs.getString("currencyPref", null));

        // a new user name switches the service to that user's data, also after a garbage collection
        System.gc();
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        AlertDialog user = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) user.findViewById(android.R.id.edit)).setText("maria");
        user.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The project goes through the service after the switch, so it must end up in maria's file
        // and not in the previous user's file.
        project(service(), "Garden", null, null);
        File data = new File(settings.getDir("data", 0), "timetrack_maria.xml");
        // Polls up to 100 times 50 ms, which is 5 s, because the service writes the file on a
        // background save.
        for (int i = 0; i < 100 && !read(data).contains("Garden"); i++) {
            Thread.sleep(50);
        }
        assertTrue(read(data).contains("<name>Garden</name>"));

        // Preferences: Back with sync on and no password shows the hint and stays
        Preferences old = Robolectric.buildActivity(Preferences.class).setup().get();
        // Sync is still on from the tap above and no password is set, so this Back must be
        // refused.
        back(old);
        assertEquals(old.getString(R.string.toast_password_required), ShadowToast.getTextOfLatestToast());
        assertFalse(old.isFinishing());
        ((EditTextPreference) old.getPreferenceScreen().findPreference("passwordPref")).setText("secret");
        // Once a password is set, the same Back is accepted and the activity finishes.
        back(old);
        assertTrue(old.isFinishing());
        assertEquals("secret", prefs.getString("passwordPref", null));
    }
}
