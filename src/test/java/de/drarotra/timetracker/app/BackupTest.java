/*
 * Runs the app under Robolectric and exercises every backup and restore path in one ordered
 * scenario: mailing the data file, the service's alarm-driven backup into the external directory,
 * the once-a-day limit, restoring from the screen after a warning, the automatic restore on a
 * first start, and keeping the older backup when there is nothing to write. Each step relies on
 * the files and preferences left by the step before. Screen helpers such as drawer, mailed, read
 * and idle come from Screens.
 */
package de.drarotra.timetracker.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import de.drarotra.timetracker.*;
import de.drarotra.timetracker.activity.*;
import de.drarotra.timetracker.model.LocationRule;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends Screens {

    /**
     * Sorted because File.list gives no fixed order. A name beginning with backup_ sorts before
     * prefs and rules.xml, which is why the new backup is expected at index 0.
     */
    private static String[] backups(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all. If the file never appears it
     * returns quietly and the later assertions fail.
     */
    private static void waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void backupAndRestore() throws Exception {
        // External storage is reported as mounted before any backup to the external directory is
        // attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ActivityController<MainActivity> main = AppStart.launch();
        TimeTrackerConnectionService s = service();
        TimeTrackProject acme = project(s, "Acme", null, null);
        prefs.edit().putString("currencyPref", "USD").commit();
        RuleManager.getInstance().save();
        // Waits for the rules file, which may appear only after save has returned.
        waitFor(new File(app.getFilesDir(), "rules.xml"));
        main.pause().stop();

        // backup by mail: the user's data file goes to the mail chooser
        ActivityController<BackupRestoreActivity> screen = drawer(main.get(), AbstractDrawerActivity.NAV_BACKUP);
        screen.get().findViewById(R.id.button_backup_email).performClick();
        File data = new File(app.getDir("data", 0), "timetrack_android.xml");
        String mailed = mailed(screen.get());
        assertTrue(mailed, mailed.contains("<name>Acme</name>"));
        // The mailed text must equal the user's data file byte for byte, not just contain the
        // project.
        assertEquals(read(data), mailed);

        // the service's backup action (from its alarm): data, preferences and rules, the older file removed
        File dir = Utils.getExternalDirectory();
        assertTrue(dir.mkdirs());
        // An older backup is planted here; after the service's backup it must be gone.
        Files.write(new File(dir, "backup_2020-01-01_120000").toPath(), "old".getBytes("UTF-8"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the intent the service scheduled with the alarm manager and delivers it straight
        // to onStartCommand, without waiting for the alarm.
        Intent backup = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        s.onStartCommand(backup, 0, 2);
        waitFor(new File(dir, "rules.xml"));
        String[] files = backups(dir);
        // Three files: the new dated backup, prefs and rules.xml. The planted file is no longer
        // among them.
        assertEquals(3, files.length);
        assertNotEquals("backup_2020-01-01_120000", files[0]);
        assertEquals(mailed, read(new File(dir, files[0])));
        assertEquals(Arrays.asList("prefs", "rules.xml"), Arrays.asList(files[1], files[2]));
        // at most one a day
        Thread.sleep(1100);
        s.onStartCommand(backup, 0, 3);
        Thread.sleep(500);
        assertArrayEquals(files, backups(dir));

        // the screen lists the backups and restores the chosen one after the warning
        s.deleteProject(acme.getId());
        screen.pause().stop();
        BackupRestoreActivity a = Screens.<BackupRestoreActivity>drawer(main.get(), AbstractDrawerActivity.NAV_BACKUP).get();
        Spinner list = (Spinner) a.findViewById(R.id.spinner_local_backups);
        // The spinner holds two items, and the restore button stays disabled until item 1, the
        // backup, is chosen.
        assertEquals(2, list.getCount());
        assertFalse(a.findViewById(R.id.button_restore_local).isEnabled());
        list.setSelection(1);
        idle();
        a.findViewById(R.id.button_restore_local).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.warning_backup_restore_restore_confirm), shadowOf(warning).getMessage());
        // The negative button cancels, so the deleted project must still be missing.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(s.getProjects(null).isEmpty());
        a.findViewById(R.id.button_restore_local).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.toast_backup_restore_restore_done, files[0]), ShadowToast.getTextOfLatestToast());
        assertEquals("Acme", s.getProjects(null).get(0).getName());

        // a first start (no user preference) with a backup present restores it, its rules too
        s.deleteProject(acme.getId());
        waitWithout(data, "Acme");
        // This rule is added after the backup was taken. It disappears only if the restore
        // replaces the rules with the backed-up ones.
        RuleManager.getInstance().getRules().add(new LocationRule()); // not in the backup
        prefs.edit().remove("usernamePref").remove("currencyPref").commit();
        // Creating a new service with usernamePref removed is the first start, which must find the
        // backup and restore data, currency and rules.
        TimeTrackerConnectionService first = Robolectric.buildService(TimeTrackerConnectionService.class).create().get();
        idle();
        assertEquals(app.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
        assertEquals("Acme", first.getProjects(null).get(0).getName());
        assertEquals("USD", prefs.getString("currencyPref", null));
        assertTrue(RuleManager.getInstance().getRules().isEmpty());

        // a backup with no projects to write keeps the older one
        first.deleteProject(acme.getId());
        // With no projects left, the backup must not overwrite or remove the existing file
        // files[0].
        first.onStartCommand(backup, 0, 4);
        Thread.sleep(500);
        assertTrue(new File(dir, files[0]).exists());
    }
}
