package de.drarotra.timetracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.AbstractDrawerActivity;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.ServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * A user's steps on the rules screens, and the shadows that stand for the location service's
 * proximity alerts and the geocoder.
 */
final class RuleSteps {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Rules in the drawer; the singleTop MainActivity gets the intent while paused. */
	static void openRules(ActivityController<MainActivity> c) {
		ListView nav = (ListView) c.get().findViewById(R.id.navigation);
		shadowOf(nav).performItemClick(AbstractDrawerActivity.NAV_RULES);
		c.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
		idle();
	}

	static void menu(MainActivity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	static View screen(MainActivity a) {
		return (View) a.findViewById(R.id.fragment_main_container);
	}

	static ListView list(MainActivity a) {
		return screen(a).findViewById(R.id.rules_list);
	}

	/** Project, condition and action of each row. */
	static void assertRows(MainActivity a, String... texts) {
		ListView l = list(a);
		assertEquals(texts.length / 3, l.getChildCount());
		int[] ids = {R.id.ruleItem_project, R.id.ruleItem_condition, R.id.ruleItem_action};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], ((TextView) l.getChildAt(i / 3).findViewById(ids[i % 3])).getText().toString());
		}
	}

	/** Long press on a row of the list, then the context menu's only item, Delete. */
	static void delete(MainActivity a, int row) {
		list(a).getChildAt(row).performLongClick();
		idle();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		idle();
	}

	/** Saves a rule for this minute today that starts "Standup" (action 1) or stops (2). */
	static String timeRule(MainActivity a, int action, boolean repeat) {
		menu(a, R.id.new_rule_time);
		View s = screen(a);
		((Spinner) s.findViewById(R.id.rule_action)).setSelection(action);
		idle();
		if (action == 1) {
			((EditText) s.findViewById(R.id.rule_taskname)).setText("Standup");
		}
		Calendar now = Calendar.getInstance();
		((LinearLayout) s.findViewById(R.id.rule_time_days)).getChildAt((now.get(Calendar.DAY_OF_WEEK) + 5) % 7).performClick();
		pickTime(s, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		if (repeat) {
			s.findViewById(R.id.rule_time_repeat).performClick();
		}
		menu(a, R.id.actionSave);
		List<Rule> rules = RuleManager.getInstance().getRules();
		return rules.get(rules.size() - 1).getId();
	}

	/** Saves a new location rule that starts "Office" on entering (condition 0) or leaving (1) a place. */
	static void officeRule(MainActivity a, int condition) {
		menu(a, R.id.new_rule_location);
		View s = screen(a);
		((Spinner) s.findViewById(R.id.rule_action)).setSelection(1);
		idle();
		((EditText) s.findViewById(R.id.rule_taskname)).setText("Office");
		((Spinner) s.findViewById(R.id.rule_location_condition)).setSelection(condition);
		((EditText) s.findViewById(R.id.rule_location_lat)).setText("48.137");
		((EditText) s.findViewById(R.id.rule_location_lon)).setText("11.575");
		menu(a, R.id.actionSave);
	}

	static TimeTrackProject project(String name) {
		TimeTrackProject p = new TimeTrackProject();
		p.setName(name);
		ServiceManager.getInstance().getService().createProject(p, null);
		return p;
	}

	/** Focuses the time field, which opens the picker, and sets the time there. */
	static void pickTime(View screen, int hour, int minute) {
		screen.findViewById(R.id.rule_time_time).requestFocus();
		idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The alarms scheduled for the rule's id. */
	static List<ScheduledAlarm> alarms(String ruleId) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).getScheduledAlarms().stream()
				.filter(al -> ruleId.equals(shadowOf(al.operation).getSavedIntent().getStringExtra("rule")))
				.collect(Collectors.toList());
	}

	/** Drops what the process held, as a restarted app has none of it; the location service keeps its alerts. */
	static void reset() {
		ReflectionHelpers.setStaticField(RuleManager.class, "manager", null);
		ReflectionHelpers.setStaticField(ServiceManager.class, "instance", null);
	}

	/**
	 * Ends the app once its rules and the project are written and starts it again: application,
	 * service and launcher activity.
	 */
	static ActivityController<MainActivity> restart(ActivityController<MainActivity> c, TimeTrackProject p) throws Exception {
		ExecutorService writes = ReflectionHelpers.getField(RuleManager.getInstance(), "mExecutor");
		writes.shutdown();
		writes.awaitTermination(10, TimeUnit.SECONDS);
		Application app = RuntimeEnvironment.getApplication();
		File data = new File(app.getDir("data", Context.MODE_PRIVATE), "timetrack_android.xml");
		for (int i = 0; i < 100 && !(data.exists() && FileUtils.readFileToString(data, "UTF-8").contains(p.getId())); i++) {
			Thread.sleep(100); // the service writes in a thread of its own
		}
		c.pause().stop().destroy();
		reset();
		app.onCreate();
		return AppStart.launch();
	}

	/** Keeps the proximity alerts that LocationManager is given: latitude, longitude, radius, intent. */
	@Implements(LocationManager.class)
	public static class Proximity extends ShadowLocationManager {
		static final List<Object[]> alerts = new ArrayList<>();

		@Implementation
		protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent intent) {
			alerts.add(new Object[] {lat, lon, radius, intent});
		}

		@Implementation
		protected void removeProximityAlert(PendingIntent intent) {
			if (intent == null) {
				throw new IllegalArgumentException("invalid null pending intent"); // as LocationManager does
			}
			alerts.removeIf(alert -> alert[3].equals(intent));
		}
	}

	/** Knows one address, Marienplatz in Munich. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> result = new ArrayList<>();
			if (name.startsWith("Marienplatz")) {
				Address address = new Address(Locale.GERMANY);
				address.setLatitude(48.137);
				address.setLongitude(11.575);
				result.add(address);
			}
			return result;
		}
	}
}
