/*
 * Goes through the time rule editor step by step: each missing input (project, action, task name,
 * days, time) is refused in turn, and then a complete rule is saved and its alarms are checked.
 * Reopening the rule from the list must show every stored value. An edit is made that survives the
 * activity being stopped and restarted, and its save replaces the rule's alarms rather than adding
 * a rule. The alarm checks read the shadow AlarmManager through RuleSteps.alarms, filtered by the
 * rule's id.
 */
package de.drarotra.timetracker.app;

import static de.drarotra.timetracker.app.RuleSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.RuleManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * The time rule editor: its checks, the alarms a saved rule sets, and editing it again.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleTimeTest {
	/**
	 * 604,800,000 milliseconds; this is the interval of a weekly repeating alarm and the end of
	 * the window for its first trigger.
	 */
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	@Test
	public void savesSchedulesAndEditsATimeRule() {
		ActivityController<MainActivity> c = AppStart.launch();
		MainActivity a = c.get();
		openRules(c);
		menu(a, R.id.new_rule_time);
		menu(a, R.id.actionSave);
		// Without any project the rule cannot be saved.
		assertEquals(text(R.string.rule_project_error), ShadowToast.getTextOfLatestToast());
		menu(a, R.id.actionCancel);

		TimeTrackProject work = project("Work");
		menu(a, R.id.new_rule_time);
		View s = screen(a);
		// The only project is selected on its own.
		assertEquals(work, ((Spinner) s.findViewById(R.id.rule_project)).getSelectedItem());
		menu(a, R.id.actionSave);
		// Action position 0 is not an action, so the editor refuses it.
		assertEquals(text(R.string.rule_action_error), ShadowToast.getTextOfLatestToast());
		((Spinner) s.findViewById(R.id.rule_action)).setSelection(1);
		idle();
		// The start action (position 1) shows the task name field.
		assertEquals(View.VISIBLE, s.findViewById(R.id.rule_layout_taskname).getVisibility());
		menu(a, R.id.actionSave);
		EditText task = s.findViewById(R.id.rule_taskname);
		assertEquals(text(R.string.rule_action_error_taskname), task.getError().toString());
		task.setText("Daily");
		menu(a, R.id.actionSave);
		assertEquals(text(R.string.rule_time_days_error), ShadowToast.getTextOfLatestToast());

		LinearLayout days = s.findViewById(R.id.rule_time_days);
		// Buttons 0 and 2 are Monday and Wednesday: the days run Monday first, since RuleSteps
		// maps DAY_OF_WEEK d to (d + 5) % 7, so Monday (2) gives 0 and Wednesday (4) gives 2.
		days.getChildAt(0).performClick();
		days.getChildAt(2).performClick();
		menu(a, R.id.actionSave);
		assertEquals(text(R.string.error_time_invalid), ((TextView) s.findViewById(R.id.rule_time_time)).getError().toString());
		// The time text is kept so it can be compared after reopening the rule.
		pickTime(s, 9, 30);
		String time = ((TextView) s.findViewById(R.id.rule_time_time)).getText().toString();
		// Repeat on makes each day's alarm recur weekly.
		s.findViewById(R.id.rule_time_repeat).performClick();
		menu(a, R.id.actionSave);
		String id = RuleManager.getInstance().getRules().get(0).getId();
		assertAlarms(id, WEEK, Calendar.MONDAY, Calendar.WEDNESDAY);

		// Tapping a row opens the editor again with the stored rule.
		shadowOf(list(a)).performItemClick(0);
		idle();
		s = screen(a);
		days = s.findViewById(R.id.rule_time_days);
		assertEquals(work, ((Spinner) s.findViewById(R.id.rule_project)).getSelectedItem());
		assertEquals(1, ((Spinner) s.findViewById(R.id.rule_action)).getSelectedItemPosition());
		assertEquals("Daily", ((TextView) s.findViewById(R.id.rule_taskname)).getText().toString());
		assertTrue(((CheckBox) s.findViewById(R.id.rule_active)).isChecked());
		for (int i = 0; i < 7; i++) {
			assertEquals(i == 0 || i == 2, ((ToggleButton) days.getChildAt(i)).isChecked());
		}
		assertEquals(time, ((TextView) s.findViewById(R.id.rule_time_time)).getText().toString());
		assertTrue(((CheckBox) s.findViewById(R.id.rule_time_repeat)).isChecked());

		// Button 4 is Friday, because (6 + 5) % 7 = 4; repeat is turned off again.
		days.getChildAt(4).performClick();
		s.findViewById(R.id.rule_time_repeat).performClick();
		// leaving the app and coming back keeps the input
		c.pause().stop().restart().resume();
		idle();
		menu(a, R.id.actionSave);
		// Saving an opened rule updates it; there is still one rule.
		assertEquals(1, RuleManager.getInstance().getRules().size());
		// Without repeat the interval is 0, and each of the three days gets its own alarm.
		assertAlarms(id, 0, Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY);
	}

	/** One alarm a day at 9:30 in the coming week, with the given interval. */
	private static void assertAlarms(String ruleId, long interval, int... days) {
		// Collects the weekday of each alarm so it can be compared with the expected days.
		Set<Integer> scheduled = new HashSet<>();
		for (ScheduledAlarm alarm : alarms(ruleId)) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(alarm.triggerAtTime);
			scheduled.add(cal.get(Calendar.DAY_OF_WEEK));
			assertEquals(9, cal.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, cal.get(Calendar.MINUTE));
			// The first trigger lies between a minute ago and one week ahead.
			assertTrue(alarm.triggerAtTime > System.currentTimeMillis() - 60000 && alarm.triggerAtTime < System.currentTimeMillis() + WEEK);
			assertEquals(interval, alarm.interval);
		}
		assertEquals(IntStream.of(days).boxed().collect(Collectors.toSet()), scheduled);
		// The set hides duplicates, so the count must also match: one alarm per day.
		assertEquals(days.length, alarms(ruleId).size());
	}
}
