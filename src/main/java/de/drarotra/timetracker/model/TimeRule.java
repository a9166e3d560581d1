package de.drarotra.timetracker.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Rule for a time action
 * 
 * 
 */
@Root
public class TimeRule extends BasicRule {

	public static final String ACTION_TIME_RULE="timerule";
	
	@ElementList
	private List<Integer> mDays;
	
	@ElementList(required = false)
	private List<Integer> mIntentIds = new ArrayList<Integer>();

	private List<PendingIntent> mIntents = new ArrayList<PendingIntent>();

	@Element
	private Date mTime;

	@Element
	private boolean mRepeating;
	
	// 7 days in millis
	private static long INTERVAL=AlarmManager.INTERVAL_DAY*7;

	public TimeRule() {
		// do nothing
	}
	
	@Override
	public void start() {
		if (!isActive()) {
			return;
		}

		// Cancels the alarms from an earlier start before new ones are scheduled. stop() clears
		// both lists.
		if (!mIntents.isEmpty() || !mIntentIds.isEmpty()) {
			stop();
		}
		
		// With no time or no days, no alarm is set and nothing is saved.
		if (mTime==null || mDays.isEmpty()) {
			return;
		}

		Context ctx = RuleManager.getInstance().getContext();
		AlarmManager alarm=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(ctx, TimeTrackerConnectionService.class);
		intent.setAction(ACTION_TIME_RULE);
		// ensure intents are not mixed
		intent.putExtra("rule", getId());

		Random r = new Random(); 
		
		Calendar cal=Calendar.getInstance();
		Calendar now=Calendar.getInstance();
		Calendar alarmTime=Calendar.getInstance();
		alarmTime.clear();
		alarmTime.setTime(mTime);

		// Only hour and minute of mTime are used, on today's date with seconds zeroed. The date
		// part of mTime is ignored.
		cal.set(Calendar.HOUR_OF_DAY, alarmTime.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, alarmTime.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		
		// Every day gets its own alarm and PendingIntent, each with a random request code so they
		// do not replace one another.
		for (int day : mDays) {
			alarmTime.clear();
			alarmTime.setTime(cal.getTime());
			alarmTime.set(Calendar.DAY_OF_WEEK, internalDaysToCalendarDays(day));
		
			// The alarm is placed in the current week. If that moment has already passed it moves
			// one week on, so a Monday 09:00 rule started on Wednesday first fires next Monday.
			if (now.compareTo(alarmTime)==1) {
				// we are already after the calculated time - move it to next week
				alarmTime.add(Calendar.DAY_OF_YEAR, 7);
			}
		
			String time=alarmTime.getTime().toString();
			Log.i("TimeRule", "started:"+time);
	
			int pId=r.nextInt();
			// The request codes are persisted, but mIntents is not. stop() needs these codes to
			// rebuild the PendingIntents after the rule is reloaded.
			mIntentIds.add(pId);
			
			PendingIntent pintent = PendingIntent.getService(ctx, pId, intent, 0);
			mIntents.add(pintent);
		
			if (isRepeating()) {
				// one week interval for repetition
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), INTERVAL, pintent);
			} else {
				alarm.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pintent);
			}
		}
		
		RuleManager.getInstance().save();
	}

	/**
	 * converts prefs internal day counting to calendar day settings
	 * 
	 * @param day the day for internal representation
	 * @return day in calendar day range
	 */
	public static int internalDaysToCalendarDays(int day) {
		// Internal days are 0 = Monday through 6 = Sunday. Any other value gives -1, which never
		// matches a Calendar DAY_OF_WEEK.
		switch (day) {
			case 0:
				return Calendar.MONDAY;
			case 1:
				return Calendar.TUESDAY;
			case 2:
				return Calendar.WEDNESDAY;
			case 3:
				return Calendar.THURSDAY;
			case 4:
				return Calendar.FRIDAY;
			case 5:
				return Calendar.SATURDAY;
			case 6:
				return Calendar.SUNDAY;
			default:
				return -1;
		}
	}

	@Override
	public void stop() {
		Context ctx = RuleManager.getInstance().getContext();

		if (mIntents.isEmpty()) {
			if (mIntentIds.isEmpty()) {
				return;
			}
			
			Intent intent = new Intent(ctx, TimeTrackerConnectionService.class);
			intent.setAction(ACTION_TIME_RULE);
			// ensure intents are not mixed - required because the rule object may
			// have been reloaded from storage after the rule was started via
			// intent
			intent.putExtra("rule", getId());
			
			for (int id : mIntentIds) {
				// The intent must repeat the same component, action, extra and request code as in
				// start(), or the existing PendingIntent is not found.
				PendingIntent pintent = PendingIntent.getService(ctx, id, intent, PendingIntent.FLAG_NO_CREATE);
				// null once the alarm is gone, e.g. after a device restart
				if (pintent != null) {
					mIntents.add(pintent);
				}
			}
		}
		
		AlarmManager alarm=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		for (PendingIntent p : mIntents) {
			alarm.cancel(p);
		}
		
		// Both lists are emptied so the next start() sees the rule as not running.
		mIntents.clear();
		mIntentIds.clear();
		
		RuleManager.getInstance().save();
	}

	/**
	 * @return the days where the action is fired (0 based, first is monday)
	 */
	public List<Integer> getDays() {
		return mDays;
	}

	/**
	 * @param days the days to set
	 */
	public void setDays(List<Integer> days) {
		mDays = days;
	}

	/**
	 * @return the time for the action
	 */
	public Date getTime() {
		return mTime;
	}

	/**
	 * the the time for the action
	 * 
	 * @param time the time to use
	 */
	public void setTime(Date time) {
		this.mTime = time;
	}

	/**
	 * @return true if the action will be repeated
	 */
	public boolean isRepeating() {
		return mRepeating;
	}

	/**
	 * @param repeating set true to run the action several times
	 */
	public void setRepeating(boolean repeating) {
		this.mRepeating = repeating;
	}
}
