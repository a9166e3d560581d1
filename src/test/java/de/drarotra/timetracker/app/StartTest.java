/*
 * Shared start helpers and one long test of app start-up. launch swaps the AsyncTask executor for
 * an inline one before starting the app, so background work finishes on the calling thread; other
 * tests reuse launch and idle. The test checks the first-start state, then clicks every drawer
 * item. Items that target MainActivity are fed back to the running instance as a new intent. Every
 * other item starts its own activity, which is torn down before main resumes. It then sends the
 * same detail intent twice and checks the back stack. A boot broadcast must start the connection
 * service.
 */
package de.drarotra.timetracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.BackupRestoreActivity;
import de.drarotra.timetracker.activity.ExportProjectsActivity;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.activity.ManageProjectsActivity;
import de.drarotra.timetracker.activity.ObjectDrawerItem;
import de.drarotra.timetracker.activity.SettingsFragmentActivity;
import de.drarotra.timetracker.activity.SummaryActivity;
import de.drarotra.timetracker.fragment.MainFragment;
import de.drarotra.timetracker.fragment.RulesFragment;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Start: the main screen with the first-start hint, the drawer and each of its screens; boot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Starts the app with background tasks run at once.
     */
    static ActivityController<MainActivity> launch() {
        // Runnable::run as executor makes each AsyncTask run its work right inside execute, so
        // nothing is still pending when a check runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return AppStart.launch();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the fragment in the main container, or null when none has been added.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    @Test
    public void startDrawerAndBoot() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        TextView hint = (TextView) main.findViewById(R.id.startupHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(main.getString(R.string.hint_firstStart), hint.getText().toString());
        // No projects exist on a first start, so the project spinner has no items.
        assertEquals(0, ((Spinner) main.findViewById(R.id.spinner)).getCount());
        // the service logged in the default user
        assertEquals("android", PreferenceManager.getDefaultSharedPreferences(main).getString("usernamePref", null));

        // Parallel arrays indexed by drawer position; position 3, the rules item, also targets
        // MainActivity and shows a different fragment there.
        int[] names = {R.string.drawer_home, R.string.drawer_summary, R.string.drawer_projects, R.string.menu_rules,
                R.string.drawer_export, R.string.drawer_backup, R.string.menu_preferences};
        Class<?>[] screens = {MainActivity.class, SummaryActivity.class, ManageProjectsActivity.class, MainActivity.class,
                ExportProjectsActivity.class, BackupRestoreActivity.class, SettingsFragmentActivity.class};
        ListView nav = (ListView) main.findViewById(R.id.navigation);
        assertEquals(7, nav.getAdapter().getCount());
        // every item, then Home again from the rules screen
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 0}) {
            assertEquals(main.getString(names[i]), ((ObjectDrawerItem) nav.getAdapter().getItem(i)).name);
            shadowOf(nav).performItemClick(i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (screens[i] == MainActivity.class) {
                // singleTop: the running activity gets the intent
                c.pause().newIntent(intent).resume();
                idle();
                // The message names the loop position so a failure shows which item broke; only
                // position 0 should show MainFragment and only position 3 RulesFragment.
                assertEquals("screen " + i, i == 0, shown(main) instanceof MainFragment);
                assertEquals(i == 3, shown(main) instanceof RulesFragment);
                if (i == 3) {
                    // a rule open on the rules screen; Home later leaves both
                    shadowOf(main).clickMenuItem(R.id.new_rule_time);
                    idle();
                }
            } else {
                // The started screen is built from the captured intent, so it gets the same extras
                // the drawer sent. Its title must equal the drawer label. Afterwards it is
                // destroyed and main is restarted, as after Back.
                c.pause().stop();
                ActivityController<? extends Activity> other =
                        Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().visible();
                idle();
                assertEquals(main.getString(names[i]), other.get().getTitle().toString());
                other.pause().stop().destroy();
                c.restart().resume();
                idle();
            }
        }
        assertTrue(shown(main).isVisible());
        // the same detail action twice leaves one screen to go back from
        Intent rule = new Intent(main, MainActivity.class).putExtra("action", MainActivity.ACTION_RULE_TIME);
        // The same intent goes in twice; a count of 1 shows the second delivery did not push
        // another back-stack entry.
        for (int i = 0; i < 2; i++) {
            c.pause().newIntent(rule).resume();
            idle();
        }
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // boot
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first makes the next started service the one started by the boot broadcast, not
        // one left over from launch.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(TimeTrackerConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying main ends the lifecycle that launch began.
        c.pause().stop().destroy();
    }
}
