/*
 * Covers the Rules screen with one time rule and one location rule: the empty list, the rows,
 * opening each editor and deleting. It also restarts the app, which drops the process state, then
 * checks that the remaining rule is still listed and that a location rule keeps exactly one
 * proximity alert.
 */
package de.drarotra.timetracker.app;

import static de.drarotra.timetracker.app.RuleSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.view.View;
import android.widget.TextView;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.TimeTrackProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The Rules screen: its rows, the editors it opens, delete, and the rules after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RuleSteps.Proximity.class)
public class RulesTest {
	@Test
	public void listsOpensDeletesAndKeepsRules() throws Exception {
		ActivityController<MainActivity> c = AppStart.launch();
		MainActivity a = c.get();
		TimeTrackProject work = project("Work");
		openRules(c);
		assertEquals(0, list(a).getCount());
		assertEquals(View.VISIBLE, screen(a).findViewById(R.id.listEmpty).getVisibility());

		timeRule(a, 2, false);
		officeRule(a, 1);
		// Rows keep the order in which the rules were saved.
		assertRows(a, "Work", "At a time", "End", "Work", "On leaving the place", "Start (Office)");

		shadowOf(list(a)).performItemClick(0);
		idle();
		assertEquals(text(R.string.menu_rule_time), a.getSupportActionBar().getTitle());
		menu(a, R.id.actionCancel);
		shadowOf(list(a)).performItemClick(1);
		idle();
		assertEquals("48.137", ((TextView) screen(a).findViewById(R.id.rule_location_lat)).getText().toString());
		menu(a, R.id.actionCancel);

		// A leaving rule alone sets only one alert.
		assertEquals(1, Proximity.alerts.size());
		delete(a, 1);
		// Deleting the location rule removes its alert.
		assertEquals(0, Proximity.alerts.size());
		assertRows(a, "Work", "At a time", "End");

		// Restart waits until the project is written, then rebuilds the app and its activity.
		c = restart(c, work);
		openRules(c);
		assertRows(c.get(), "Work", "At a time", "End");

		// a location rule keeps one alert over a restart, and over a reboot, which drops its alert
		officeRule(c.get(), 1);
		c = restart(c, work);
		// The alert is not added twice after a restart.
		assertEquals(1, Proximity.alerts.size());
		((PendingIntent) Proximity.alerts.remove(0)[3]).cancel();
		c = restart(c, work);
		// With its alert gone, as after a reboot, the restarted app registers it again.
		assertEquals(1, Proximity.alerts.size());
	}
}
