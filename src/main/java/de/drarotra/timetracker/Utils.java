package de.drarotra.timetracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.drarotra.timetracker.model.TimeTrackEntry;

import java.io.File;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

public class Utils extends de.drarotra.timetracker.commons.Utils {

	/**
	 * Formats are cached in static fields on first use, so the formats of the first Context passed
	 * in are kept for the lifetime of the process.
	 */
	private static DateFormat mDateFormat;
	private static DateFormat mTimeFormat;
	
	public static boolean isEmpty(CharSequence c) {
		return c == null || c.length() == 0;
	}
	
	public static DateFormat getDateFormat(Context ctx) {
		if(mDateFormat == null) {
			mDateFormat = android.text.format.DateFormat.getDateFormat(ctx);
		}
		return mDateFormat;
	}
	
	public static DateFormat getTimeFormat(Context ctx) {
		if(mTimeFormat == null) {
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
		}
		return mTimeFormat;
	}
	
	/**
	 * Returns the charge for a total duration in milliseconds at the client's hourly rate,
	 * counting whole minutes and dropping seconds. For example, total=5,430,000 gives 5430 s,
	 * which is 1 hour and 30 minutes; at rate 60 the charge is 60 + 30 × 1 = 90. A zero total, a
	 * null client or a rate that is not positive gives 0.
	 */
	public static float getCharge(SharedPreferences prefValues, String clientName, long total) {
		float result = 0f;
		if(total != 0 && clientName != null) {
			float rate = 0f;
			try {
				rate = prefValues.getFloat(clientName + "_rate", 0f);
			} catch (Throwable ex) {
				// The rate may be stored as a string
				rate = Float.parseFloat(prefValues.getString(clientName + "_rate", "0"));
			}
			if(!(rate <= 0)) {
				int time = (int)(total / 1000);
				int hours = time / 3600;
				int minutes = (time - hours * 3600) / 60;
				result = (hours * rate) + (minutes * (rate / 60f));
			}
		}
		return result;
	}
	
	
	public static File getExternalDirectory() {
		File result = new File(Environment.getExternalStorageDirectory(), "TimeTracker");
		return result;
	}
	
	public static void roundTimeEntry(TimeTrackEntry te, Context ctx) {
		if(ctx != null) {
			int roundTimes = 0;
			// The preference is stored as a string; a value that does not parse falls back to 0
			// before being passed to the inherited rounding method.
			String prefString = PreferenceManager.getDefaultSharedPreferences(ctx).getString("roundTimesPref", "0");
			try {
				roundTimes = Integer.parseInt( prefString );
			} catch (Exception ex) { }
			roundTimeEntry(te, roundTimes);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void refreshActionBarMenu(Activity act) {
		act.invalidateOptionsMenu();
	}
	
	public static void setEnabled(boolean enabled, MenuItem item) {
		if(item != null) {
			item.setEnabled(enabled);
			if(item.getIcon() != null) {
				// A disabled item's icon is dimmed to an alpha of 64 out of 255 instead of being
				// hidden.
				item.getIcon().setAlpha(enabled ? 255 : 64);
			}
		}
	}

	public static class NameComparator implements Comparator<TimeTrackEntry> {
		private int mSortOrder = 1;
		/**
		 * sortOrder multiplies each comparison result, so 1 gives ascending order and -1 gives
		 * descending order.
		 */
		public NameComparator(int sortOrder) {
			mSortOrder = sortOrder;
		}
		public int compare(TimeTrackEntry object1, TimeTrackEntry object2) {
			return object1.getDescription().compareTo(object2.getDescription()) * mSortOrder;
		}
		
	}
	
	public static class DateComparator implements Comparator<TimeTrackEntry> {
		public enum SortField {START, END};
		private int mSortOrder = 1;
		private SortField mSortField;
		public DateComparator(int sortOrder, SortField sortField) {
			mSortOrder = sortOrder;
			mSortField = sortField;
		}
		public int compare(TimeTrackEntry object1, TimeTrackEntry object2) {
			int result = 0;
			if(mSortField == SortField.START) {
				result = object1.getStart().compareTo(object2.getStart()) * mSortOrder;
			} else if(mSortField == SortField.END) {
				// A missing end is compared as the current time
				if(object1.getEnd() != null && object2.getEnd() != null) {
					result = object1.getEnd().compareTo(object2.getEnd()) * mSortOrder;
				} else if(object1.getEnd() != null) {
					result = object1.getEnd().compareTo(new Date()) * mSortOrder;
				} else  if(object2.getEnd() != null) {
					result = new Date().compareTo(object2.getEnd()) * mSortOrder;
				}
			}
			return result;
		}
	}
	
	public static class DurationComparator implements Comparator<TimeTrackEntry> {
		private int mSortOrder = 1;
		public DurationComparator(int sortOrder) {
			mSortOrder = sortOrder;
		}
		public int compare(TimeTrackEntry object1, TimeTrackEntry object2) {
			// Compares the entries' getSum values as longs, so the result is not affected by int
			// overflow.
			return Long.valueOf(object1.getSum()).compareTo(Long.valueOf(object2.getSum())) * mSortOrder;
		}
	}
	
}
