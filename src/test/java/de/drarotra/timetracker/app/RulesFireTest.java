/*
 * Checks that saved rules act on the project's entries: a time rule's alarm starts a task and a
 * second rule ends it at a rounded time, and a location rule's proximity alerts start and end a
 * task and post a notification. Alarms are fired through the shadow AlarmManager, and the services
 * they start are passed to the running service by hand; proximity alerts are sent through the
 * pending intents kept by the Proximity shadow.
 */
package de.drarotra.timetracker.app;

import static de.drarotra.timetracker.app.RuleSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Rules that fire: a time rule's alarm and a location rule's proximity alert start and end a task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RuleSteps.Proximity.class)
public class RulesFireTest {
	/**
	 * The application that owns the alarm, notification and service shadows used below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void alarmsAndProximityAlertsStartAndEndTasks() throws Exception {
		ActivityController<MainActivity> c = AppStart.launch();
		MainActivity a = c.get();
		TimeTrackProject work = project("Work");
		// With rounding set to 15 minutes, the end time checked below falls on a quarter hour.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("roundTimesPref", "15").commit();
		openRules(c);
		// Both time rules must be saved and fired within the same minute, so the test waits while
		// fewer than ten seconds are left.
		while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
			Thread.sleep(1000); // the rules are for this minute, and fire in it
		}
		// The start rule repeats and the stop rule fires once.
		String start = timeRule(a, 1, true);
		String stop = timeRule(a, 2, false);

		fire(start);
		List<TimeTrackEntry> entries = entries(work);
		assertEquals(1, entries.size());
		assertEquals("Standup", entries.get(0).getDescription());
		// The new entry is still open.
		assertNull(entries.get(0).getEnd());
		fire(start);
		// Firing the start rule again while a task runs adds no second entry.
		assertEquals(1, entries(work).size());
		fire(stop);
		Calendar end = Calendar.getInstance();
		end.setTime(entries(work).get(0).getEnd());
		// The rounded end has a minute divisible by 15 and zero seconds.
		assertEquals(0, end.get(Calendar.MINUTE) % 15);
		assertEquals(0, end.get(Calendar.SECOND));

		// An entering rule brings its leaving partner, so there are two alerts.
		officeRule(a, 0);
		assertEquals(2, Proximity.alerts.size());
		approach(true);
		assertEquals(2, entries(work).size());
		assertEquals("Office", entries(work).get(1).getDescription());
		assertNull(entries(work).get(1).getEnd());
		assertEquals(text(R.string.notification_proximity_text_enter), notification());
		approach(false);
		assertNotNull(entries(work).get(1).getEnd());
		assertEquals(text(R.string.notification_proximity_text_leave), notification());
	}

	/** The rule's alarm goes off, and the system hands the started intents to the running service. */
	private void fire(String ruleId) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).fireAlarm(alarms(ruleId).get(0));
		// Every service intent the alarm started is handed to the service, with flags 0 and start
		// id 2.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			ServiceManager.getInstance().getService().onStartCommand(i, 0, 2);
		}
		idle();
	}

	/** The location service sends each proximity alert, entering or leaving. */
	private void approach(boolean entering) throws Exception {
		for (Object[] alert : Proximity.alerts) {
			((PendingIntent) alert[3]).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		}
		idle();
	}

	private static List<TimeTrackEntry> entries(TimeTrackProject p) {
		return ServiceManager.getInstance().getService().getProject(p.getId()).getEntries();
	}

	private String notification() {
		// The latest proximity notification is read from id 0.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
