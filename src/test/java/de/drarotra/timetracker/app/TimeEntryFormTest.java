/*
 * Drives the time-entry form of the main screen through its menu, fields and pickers. It first
 * checks the validation alerts in the order the form raises them: no project, description, start
 * date, start time, end time, and end before start. Then it checks the end preset from the
 * project's default duration. save reports an alert by comparing the latest AlertDialog before and
 * after the menu click, and returns null when the form closes without one. Later steps reuse the
 * saved entry to check category suggestions, editing through the context menu, keeping input
 * across a restart, and a disabled Save for a vanished entry.
 */
package de.drarotra.timetracker.app;

import static de.drarotra.timetracker.app.MainScreenTest.entry;
import static de.drarotra.timetracker.app.MainScreenTest.text;
import static de.drarotra.timetracker.app.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.fragment.TimeEntryFragment;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Time entry form: new entry from the menu, pickers, Now, category suggestions, the alerts, the
 * project's default duration, and editing an entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimeEntryFormTest {
    private MainActivity main;

    private String value(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Saves; returns the alert's message, or null when the form was left without one. */
    private String save() {
        // Kept for an identity check: a new alert is a different object, so an unchanged reference
        // means the save went through without a warning.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.actionSave);
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == before) {
            return null;
        }
        // The alert is dismissed before returning, so the next step starts with no dialog open.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(alert).getMessage().toString();
    }

    /** Focuses a date or time field, which opens its picker. */
    private AlertDialog picker(int id) {
        // Focusing another view first means the target gains focus anew even if it already had it,
        // so its picker opens each time.
        main.findViewById(R.id.editName).requestFocus();
        main.findViewById(id).requestFocus();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pickTime(int id, int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) picker(id);
        d.updateTime(hour, minute);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void createAndEdit() throws Exception {
        ActivityController<MainActivity> c = StartTest.launch();
        main = c.get();
        shadowOf(main).clickMenuItem(R.id.action_timeentry_new);
        // With no project yet, the new-entry action only shows a toast and does not open the form.
        assertEquals(main.getString(R.string.warning_project_empty), ShadowToast.getTextOfLatestToast());

        TimeTrackProject p = new TimeTrackProject();
        p.setName("Work");
        p.setDefaultDuration(90);
        ServiceManager.getInstance().getService().createProject(p, null);
        // The default duration of 90 minutes is used later to preset the end time.
        idle();
        shadowOf(main).clickMenuItem(R.id.action_timeentry_new);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container) instanceof TimeEntryFragment);
        // Each save is made with exactly one field missing, so each assertion proves the order in
        // which the form checks its fields.
        assertEquals(main.getString(R.string.warning_description_empty), save());
        text(main, R.id.editName, "Meeting");
        assertEquals(main.getString(R.string.warning_startdate_empty), save());

        // Now fills the start date with today and also fills some start time.
        main.findViewById(R.id.buttonNow).performClick();
        assertEquals(Utils.getDateFormat(main).format(new Date()), value(R.id.datePickerStart));
        assertTrue(value(R.id.timePickerStart).length() > 0);
        DatePickerDialog date = (DatePickerDialog) picker(R.id.datePickerStart);
        // DatePickerDialog months are zero-based, so 2 means March; GregorianCalendar uses the
        // same convention, so both build 3 March 2024.
        date.updateDate(2024, 2, 3);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String day = Utils.getDateFormat(main).format(new GregorianCalendar(2024, 2, 3).getTime());
        assertEquals(day, value(R.id.datePickerStart));
        text(main, R.id.timePickerStart, "");
        assertEquals(main.getString(R.string.warning_starttime_empty), save());

        // the start time presets the end by the project's default duration (90 minutes)
        pickTime(R.id.timePickerStart, 9, 30);
        assertEquals(Utils.getTimeFormat(main).format(MainScreenTest.date(0, 1, 1, 9, 30)), value(R.id.timePickerStart));
        assertEquals(day, value(R.id.datePickerEnd));
        assertEquals(Utils.getTimeFormat(main).format(MainScreenTest.date(0, 1, 1, 11, 0)), value(R.id.timePickerEnd));
        text(main, R.id.timePickerEnd, "");
        assertEquals(main.getString(R.string.warning_endtime_empty), save());
        // An end of 8:00 comes before the 9:30 start, so saving must be refused.
        pickTime(R.id.timePickerEnd, 8, 0);
        assertEquals(main.getString(R.string.warning_end_before_start), save());
        // An end of 10:00 gives 30 minutes, which is 30 × 60 × 1000 = 1,800,000 ms in getSum.
        pickTime(R.id.timePickerEnd, 10, 0);
        text(main, R.id.editCategory, "meeting");
        text(main, R.id.editComment, "weekly");
        assertNull(save());
        assertEquals(Arrays.asList("Meeting"), MainScreenTest.names(main));
        TimeTrackEntry saved = entry(main, 0);
        assertEquals(30 * 60 * 1000L, saved.getSum());

        // the project's categories are suggested
        shadowOf(main).clickMenuItem(R.id.action_timeentry_new);
        idle();
        AutoCompleteTextView cat = (AutoCompleteTextView) main.findViewById(R.id.editCategory);
        // Exactly one suggestion: the single category used so far for this project's entries.
        assertEquals(1, cat.getAdapter().getCount());
        assertEquals("meeting", cat.getAdapter().getItem(0));
        // Cancel leaves the new form so the list is shown again for the context menu.
        shadowOf(main).clickMenuItem(R.id.actionCancel);
        idle();

        // edit from the context menu restores every field and saves the change
        MainScreenTest.context(main, 0, R.id.edit_timeentry);
        assertEquals("Meeting", value(R.id.editName));
        assertEquals(day + " " + day, value(R.id.datePickerStart) + " " + value(R.id.datePickerEnd));
        assertEquals(Utils.getTimeFormat(main).format(saved.getEnd()), value(R.id.timePickerEnd));
        assertEquals("meeting weekly", value(R.id.editCategory) + " " + value(R.id.editComment));
        text(main, R.id.editName, "Planning");
        // The entry now runs from 9:30 to 11:15, which is 105 minutes.
        pickTime(R.id.timePickerEnd, 11, 15);
        // leaving the app and coming back keeps the form and its input
        c.pause().stop().restart().resume();
        idle();
        assertEquals("Planning", value(R.id.editName));
        assertNull(save());
        assertEquals(Arrays.asList("Planning"), MainScreenTest.names(main));
        // The same id shows the edit updated the entry rather than adding a new one.
        assertEquals(saved.getId(), entry(main, 0).getId());
        assertEquals(105 * 60 * 1000L, entry(main, 0).getSum());

        // an entry that is gone meanwhile can't be saved
        main.setSelectedTimeEntry("gone");
        main.navigateToAction(MainActivity.ACTION_TIMEENTRY_EDIT);
        idle();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.actionSave).isEnabled());
    }
}
