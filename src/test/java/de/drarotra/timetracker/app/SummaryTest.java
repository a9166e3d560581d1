/*
 * Checks the summary screen against a fixed set of projects and entries in the en-GB locale. The
 * test saves an hourly rate of 60 for client Acme and creates Acme, its child Shop and Home. It
 * adds four entries today and one a month back, then opens the summary from the drawer. Helpers
 * read the rows, the total and the charge into strings that can be compared as lists. The checks
 * run in order through week, month, day, reopen and custom. The last step adds a Sunday entry and
 * switches back to week. The field a is reassigned when the screen reopens, and every helper reads
 * from it.
 */
package de.drarotra.timetracker.app;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.*;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

import java.text.DateFormatSymbols;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest extends Screens {

    /**
     * The summary activity that every helper reads from; it is set after the drawer opens it and
     * again when it reopens.
     */
    private SummaryActivity a;

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks up the id from the window's root view, so it finds views anywhere on the screen.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The texts shown in the group (of the timeline). */
    private List<String> texts(int group) {
        List<String> texts = new ArrayList<String>();
        ViewGroup g = (ViewGroup) a.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            String t = ((TextView) g.getChildAt(i)).getText().toString();
            // Empty texts are skipped, so spacer or blank children in the timeline group do not
            // count as items.
            if (!t.isEmpty()) {
                texts.add(t);
            }
        }
        return texts;
    }

    /** The rows as "path sum charge", then the total and the total charge when it shows. */
    private List<String> summary() {
        List<String> shown = new ArrayList<String>();
        ListView list = (ListView) a.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // trim drops the trailing blank of rows without a charge, for example "Home 01:30 "
            // becomes "Home 01:30".
            shown.add((text(row, R.id.projectName) + " " + text(row, R.id.projectSum) + " "
                    + text(row, R.id.projectCharge)).trim());
        }
        shown.add(text(R.id.summary));
        // The total charge is only appended when shown, so a period with no client time yields
        // just the rows and the total.
        if (a.findViewById(R.id.summaryCharge).getVisibility() == View.VISIBLE) {
            shown.add(text(R.id.summaryCharge));
        }
        return shown;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void weekMonthDayAndCustom() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch();
        TimeTrackerConnectionService s = service();
        // commit writes at once, so the rate is stored before any summary reads it; Acme and Shop
        // both have client Acme and are charged at 60 per hour.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putFloat("Acme_rate", 60f).commit();
        TimeTrackProject acme = project(s, "Acme", "Acme", null);
        TimeTrackProject home = project(s, "Home", null, null);
        // Design runs 9:00 to 10:00 and Call 9:30 to 10:30, which overlap. Acme therefore sums to
        // 120 minutes, shown as 02:00, for a charge of 2 h × 60 = 120.00.
        entry(s, acme, "Design", 0, 9, 60);
        entry(s, acme, "Call", 0, 9.5, 60);
        // Shop runs 11:00 to 11:30, which gives 00:30 and 30.00. Home gets 90 minutes with no
        // client, so it has no charge. The total is 04:00, and the total charge is 120 + 30 =
        // 150.00.
        entry(s, project(s, "Shop", "Acme", acme), "Coding", 0, 11, 30);
        entry(s, home, "Garden", 0, 14, 90);
        // monthsBack 1 puts Old in the previous month, so it only shows in that month and in the
        // custom range.
        entry(s, home, "Old", 1, 14, 90);
        List<String> today = Arrays.asList("Acme 02:00 120.00", "Acme/Shop 00:30 30.00", "Home 01:30",
                "04:00", "150.00");
        main.pause().stop();
        ActivityController<SummaryActivity> screen = drawer(main.get(), AbstractDrawerActivity.NAV_SUMMARY);
        a = screen.get();

        // week by default; previous and next move a week and back
        Calendar now = Calendar.getInstance();
        // The week label is built from the same Calendar fields the screen should show: the week
        // number and the year.
        String week = a.getString(R.string.summary_week, now.get(Calendar.WEEK_OF_YEAR), now.get(Calendar.YEAR));
        assertEquals(week, text(R.id.switcherText));
        List<String> thisWeek = summary();
        click(R.id.previous);
        assertNotEquals(week, text(R.id.switcherText));
        // Going back a week and then forward must give the same label and the same rows as before.
        click(R.id.next);
        assertEquals(week, text(R.id.switcherText));
        assertEquals(thisWeek, summary());

        // month: per-project totals, charges (client rate x time) and the total charge
        click(R.id.buttonMonth);
        // The month label uses the locale's full month name followed by the year.
        String month = new DateFormatSymbols().getMonths()[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR);
        assertEquals(month, text(R.id.switcherText));
        assertEquals(today, summary());
        click(R.id.previous);
        // The previous month holds only Old, 90 minutes with no client, so there is no charge
        // line.
        assertEquals(Arrays.asList("Home 01:30", "01:30"), summary());

        // day: the timeline, the overlapping entry in its own row
        click(R.id.buttonDay);
        assertEquals(today, summary());
        assertEquals(Arrays.asList("Design", "Coding", "Garden"), texts(R.id.layoutTimelineItems));
        // Call overlaps Design, so it lands in the parallels row while the others stay in the main
        // row.
        assertEquals(Arrays.asList("Call"), texts(R.id.layoutTimelineParallels));

        // the chosen mode comes back when the screen reopens
        screen.pause().stop();
        a = Screens.<SummaryActivity>drawer(main.get(), AbstractDrawerActivity.NAV_SUMMARY).get();
        // The screen was left in day mode, so reopening it shows the timeline again with today's
        // rows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_timeline).getVisibility());
        assertEquals(today, summary());

        // custom: empty until dates are picked, then from a month ago to today
        click(R.id.buttonCustom);
        // With no dates picked there are no rows, so the first element is the total text and it is
        // empty.
        assertEquals("", summary().get(0));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        pickDate(a, R.id.datePickerStart, start);
        pickDate(a, R.id.datePickerEnd, now);
        // Home now includes Old, so it has 90 + 90 = 03:00, and the total is 02:00 + 00:30 + 03:00
        // = 05:30. The charge is unchanged because Old has no client.
        assertEquals(Arrays.asList("Acme 02:00 120.00", "Acme/Shop 00:30 30.00", "Home 03:00", "05:30", "150.00"),
                summary());

        // a week ends on its last day in the locale: Sunday, where weeks start on Monday
        Calendar sunday = Calendar.getInstance();
        // Setting DAY_OF_WEEK stays within the calendar's current week, so with Monday as the
        // first day this is the coming or current Sunday.
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        sunday.set(Calendar.HOUR_OF_DAY, 10);
        TimeTrackEntry e = new TimeTrackEntry();
        e.setStart(sunday.getTime());
        sunday.add(Calendar.HOUR_OF_DAY, 1);
        e.setEnd(sunday.getTime());
        s.createTimeTrackEntry(e, project(s, "Weekend", null, null).getId());
        click(R.id.buttonWeek);
        assertTrue(summary().toString(), summary().contains("Weekend 01:00"));
    }
}
