/*
 * Runs the main screen under Robolectric at a fixed screen size in one long ordered scenario. It
 * covers the project spinner, entries added through the form, sorting by column headers, expanded
 * rows with charge, month, day, year and category filters, quick entry, context-menu actions,
 * restoring state after the screen is rebuilt and the deletion of the selected project. Each step
 * depends on the entries, sort order, filters and preferences left by the steps before. The static
 * helpers read rows straight from the list adapter, and row lays out the list so that child views
 * exist for clicks.
 */
package de.drarotra.timetracker.app;

import static de.drarotra.timetracker.app.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Main screen: projects, entries, sorting, expanded rows, filters, quick entry, context menu and
 * the state that comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * Subtracts yearsBack from the current year and turns the 1-based month into Calendar's
     * 0-based month. Seconds are set to 0, but milliseconds keep the current time's value.
     */
    static Date date(int yearsBack, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR) - yearsBack, month - 1, day, hour, minute, 0);
        return c.getTime();
    }

    static void text(MainActivity main, int id, String s) {
        ((TextView) main.findViewById(id)).setText(s);
    }

    /** Adds an entry through the menu's new-entry item and the form. */
    static void addEntry(MainActivity main, String desc, Date start, Date end, String cat) {
        shadowOf(main).clickMenuItem(R.id.action_timeentry_new);
        idle();
        text(main, R.id.editName, desc);
        // Date and time are typed as text in the app's own formats, so the form can parse them
        // back into the same instants.
        text(main, R.id.datePickerStart, Utils.getDateFormat(main).format(start));
        text(main, R.id.timePickerStart, Utils.getTimeFormat(main).format(start));
        text(main, R.id.datePickerEnd, Utils.getDateFormat(main).format(end));
        text(main, R.id.timePickerEnd, Utils.getTimeFormat(main).format(end));
        text(main, R.id.editCategory, cat);
        text(main, R.id.editComment, "about " + desc);
        shadowOf(main).clickMenuItem(R.id.actionSave);
        idle();
    }

    static List<String> names(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list);
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            r.add(entry(main, i).getDescription());
        }
        return r;
    }

    static TimeTrackEntry entry(MainActivity main, int pos) {
        return (TimeTrackEntry) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(pos);
    }

    /**
     * Scans positions until both the description and the running state (no end) match. A matching
     * row must exist, because the scan has no upper bound.
     */
    static int find(MainActivity main, String desc, boolean running) {
        int pos = 0;
        while (!entry(main, pos).getDescription().equals(desc) || (entry(main, pos).getEnd() == null) != running) {
            pos++;
        }
        return pos;
    }

    static View row(MainActivity main, int pos) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // Robolectric does not lay out views by itself. Laying out the list 720 pixels wide, 360dp
        // at xhdpi, and populating it creates the row views that getChildAt returns.
        list.layout(0, 0, 720, 1200);
        shadowOf(list).populateItems();
        return list.getChildAt(pos);
    }

    /** Long-clicks a row and picks the context menu item. */
    static void context(MainActivity main, int pos, int itemId) {
        row(main, pos).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The context menu appears as a dialog list of MenuItems, and the one whose id matches is
        // clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }

    static void select(MainActivity main, int spinner, int pos) {
        ((Spinner) main.findViewById(spinner)).setSelection(pos);
        idle();
    }

    @Test
    public void mainScreen() throws Exception {
        ActivityController<MainActivity> c = StartTest.launch();
        MainActivity main = c.get();
        TimeTrackProject alpha = new TimeTrackProject();
        alpha.setName("Alpha");
        ServiceManager.getInstance().getService().createProject(alpha, null);
        TimeTrackProject beta = new TimeTrackProject();
        beta.setName("Beta");
        beta.setClient("ACME");
        ServiceManager.getInstance().getService().createProject(beta, alpha.getId());
        // Gives client ACME a rate of 60, which the expanded row later turns into a charge.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putFloat("ACME_rate", 60f).commit();
        idle();

        Spinner projects = (Spinner) main.findViewById(R.id.spinner);
        assertEquals(2, projects.getCount());
        assertEquals("Alpha", ((TimeTrackProject) projects.getItemAtPosition(0)).getName());
        assertEquals("Beta", ((TimeTrackProject) projects.getItemAtPosition(1)).getName());
        assertEquals(0, names(main).size());
        select(main, R.id.spinner, 1);
        // m is never the current month, so today's entries stay out of the month filter
        int m = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12 + 1;
        addEntry(main, "Design", date(0, m, 3, 9, 0), date(0, m, 3, 10, 30), "work");
        addEntry(main, "Call", date(0, m, 5, 13, 0), date(0, m, 5, 14, 0), "talk");
        // Build lies one year back in the month after m; m % 12 + 1 wraps December to January.
        Date buildEnd = date(1, m % 12 + 1, 10, 12, 0);
        addEntry(main, "Build", date(1, m % 12 + 1, 10, 8, 0), buildEnd, "work");
        assertEquals("Beta", ((TimeTrackProject) ((Spinner) main.findViewById(R.id.spinner)).getSelectedItem()).getName());
        // Newest start first. The summary adds 1:30 for Design, 1:00 for Call and 4:00 for Build,
        // which gives 06:30.
        assertEquals(Arrays.asList("Call", "Design", "Build"), names(main));
        assertEquals("06:30", ((TextView) main.findViewById(R.id.summary)).getText().toString());

        // each header sorts by its column, a second tap reverses
        int[] headers = {R.id.entryNameHeader, R.id.entryStartHeader, R.id.entryEndHeader, R.id.entrySumHeader};
        // First taps give: by name Design, Call, Build; by start Build, Design, Call; by end Call,
        // Design, Build; by duration Call (1:00), Design (1:30), Build (4:00). The last loop pass
        // leaves the list by duration, descending.
        String[][] sorted = {{"Design", "Call", "Build"}, {"Build", "Design", "Call"}, {"Call", "Design", "Build"},
                {"Call", "Design", "Build"}};
        for (int i = 0; i < 4; i++) {
            main.findViewById(headers[i]).performClick();
            List<String> order = new ArrayList<String>(Arrays.asList(sorted[i]));
            assertEquals(order, names(main));
            main.findViewById(headers[i]).performClick();
            Collections.reverse(order);
            assertEquals(order, names(main));
        }

        // a tap expands the row: end, category, comment, charge (client ACME, rate 60)
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.entryCharge).getVisibility());
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
        idle();
        View row = row(main, 0);
        assertEquals(Utils.getDateFormat(main).format(buildEnd) + " "
                + Utils.getTimeFormat(main).format(buildEnd), ((TextView) row.findViewById(R.id.entryEnd)).getText().toString());
        assertEquals("Category: work", ((TextView) row.findViewById(R.id.entryCategory)).getText().toString());
        assertEquals("Comment: about Build", ((TextView) row.findViewById(R.id.entryComment)).getText().toString());
        assertEquals("240.00 EUR", ((TextView) row.findViewById(R.id.entryCharge)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.entryCharge).getVisibility());

        // filters
        main.findViewById(R.id.buttonFilter).performClick();
        // Month position m selects month m, and position 0 clears the month filter. Day 5 then
        // keeps only Call.
        select(main, R.id.spinnerMonth, m);
        assertEquals(Arrays.asList("Design", "Call"), names(main));
        select(main, R.id.spinnerDay, 5);
        assertEquals(Arrays.asList("Call"), names(main));
        select(main, R.id.spinnerDay, 0);
        select(main, R.id.spinnerMonth, 0);
        select(main, R.id.spinnerYear, 5);
        assertEquals(Arrays.asList("Build"), names(main));
        select(main, R.id.spinnerYear, 0);
        Spinner cats = (Spinner) main.findViewById(R.id.spinnerCat);
        assertEquals(3, cats.getCount());
        // The three items are the no-filter item plus work and talk; their order is not fixed, so
        // the position of work is looked up.
        select(main, R.id.spinnerCat, cats.getItemAtPosition(1).equals("work") ? 1 : 2);
        assertEquals(Arrays.asList("Build", "Design"), names(main));
        select(main, R.id.spinnerCat, 0);

        // quick entry: an empty name creates nothing, a name starts a running entry
        for (String name : new String[] {"", "Running"}) {
            shadowOf(main).clickMenuItem(R.id.action_timeentry_quick);
            idle();
            AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) quick.findViewById(R.id.dialog_editNameQuick)).setText(name);
            quick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Four entries: the three added ones plus Running. The empty name added nothing.
        assertEquals(4, names(main).size());
        assertNull(entry(main, find(main, "Running", true)).getEnd());

        // context menu: stop (rounded to 15 minutes), continue, delete
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("roundTimesPref", "15").commit();
        context(main, find(main, "Running", true), R.id.stop_timeentry);
        TimeTrackEntry stopped = entry(main, find(main, "Running", false));
        Calendar end = Calendar.getInstance();
        end.setTime(stopped.getEnd());
        assertEquals(0, end.get(Calendar.MINUTE) % 15);
        assertEquals(0, end.get(Calendar.SECOND));
        end.setTime(stopped.getStart());
        assertEquals(0, end.get(Calendar.MINUTE) % 15);
        // Continue adds a running copy of Design with the same category, making five entries.
        // Deleting that running copy brings the count back to four.
        context(main, find(main, "Design", false), R.id.continue_timeentry);
        assertEquals("work", entry(main, find(main, "Design", true)).getCategory());
        assertEquals(5, names(main).size());
        context(main, find(main, "Design", true), R.id.delete_timeentry);
        assertEquals(4, names(main).size());

        // project, sort (duration, descending) and filters come back when the screen is reopened
        select(main, R.id.spinnerMonth, m);
        c.pause().stop().destroy();
        Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        idle();
        assertEquals("Beta", ((TimeTrackProject) ((Spinner) main.findViewById(R.id.spinner)).getSelectedItem()).getName());
        assertEquals(m, ((Spinner) main.findViewById(R.id.spinnerMonth)).getSelectedItemPosition());
        // Month m with duration descending gives Design (1:30) before Call (1:00). Running started
        // today and is outside month m.
        assertEquals(Arrays.asList("Design", "Call"), names(main));

        // December 31 counts for December and for its year; a day alone is that day of any month
        TimeTrackEntry eve = new TimeTrackEntry();
        eve.setDescription("Eve");
        eve.setStart(date(1, 12, 31, 10, 0));
        eve.setEnd(date(1, 12, 31, 11, 0));
        // Eve is created through the service, not the form, one year back on December 31.
        ServiceManager.getInstance().getService().createTimeTrackEntry(eve, beta.getId());
        select(main, R.id.spinnerMonth, 12);
        assertTrue(names(main).contains("Eve"));
        select(main, R.id.spinnerMonth, 0);
        select(main, R.id.spinnerDay, 31);
        List<String> day = names(main);
        // Running is removed from the list before comparing, since it may itself fall on a 31st.
        day.remove("Running");
        assertEquals(Arrays.asList("Eve"), day);
        select(main, R.id.spinnerDay, 0);
        // The year position that showed Build, one year back, must also show Eve.
        select(main, R.id.spinnerYear, 5);
        assertTrue(names(main).contains("Eve"));

        // the selected project is deleted: spinner, entries and categories go to the first one
        TimeTrackProject gamma = new TimeTrackProject();
        gamma.setName("Gamma");
        // Gamma is added so Alpha and Gamma remain after Beta is deleted. The spinner must move to
        // Alpha, the first project, and not to Gamma.
        ServiceManager.getInstance().getService().createProject(gamma, null);
        ServiceManager.getInstance().getService().deleteProject(beta.getId());
        idle();
        assertEquals("Alpha", ((TimeTrackProject) ((Spinner) main.findViewById(R.id.spinner)).getSelectedItem()).getName());
        // Alpha has no entries, so the category spinner is down to a single item.
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerCat)).getCount());
    }
}
