/*
 * Condition that holds when the current hour and minute equal those of the rule's time and today
 * is one of the rule's days. It casts the rule to TimeRule, and seconds are not compared.
 */
package de.drarotra.timetracker.model;

import android.util.Log;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.Calendar;

import org.simpleframework.xml.Root;

/**
 * time to execute an action
 * 
 * 
 */
@Root
public class TimeCondition implements Condition {

	@Override
	public boolean applies(Rule rule) {
		TimeRule timeRule=(TimeRule)rule;
		Calendar now=Calendar.getInstance();
		Calendar cal=Calendar.getInstance();
		cal.setTime(timeRule.getTime());
		if (cal.get(Calendar.HOUR_OF_DAY)!=now.get(Calendar.HOUR_OF_DAY) ||
				cal.get(Calendar.MINUTE)!=now.get(Calendar.MINUTE)) {
			Log.i("TimeCondition", "does not apply - ignored");
			return false;
		}
		// Internal days count from 0 for Monday, so each is mapped to a Calendar constant before
		// comparing it with today; for example, 6 becomes SUNDAY.
		for (int current : timeRule.getDays()) {
			if (TimeRule.internalDaysToCalendarDays(current)!=now.get(Calendar.DAY_OF_WEEK)) {
				continue;
			}

			Log.i("TimeCondition", "check ok");
			return true;
		}
		
		Log.i("TimeCondition", "does not apply - ignored");
		return false;
	}
	
	@Override
	public String toString() {
		return ServiceManager.getInstance().getService().getString(R.string.rule_time_condition);
	}

}
