package de.drarotra.timetracker.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows the tracked time and charge per project for a day, week, month or custom range. Day mode
 * also draws a timeline.
 */
public class SummaryActivity extends AbstractDrawerActivity {
	/**
	 * The layout for the horizontal timeline.
	 */
	private LinearLayout mTimeLineItems;

	/**
	 * The layout for the timeline containing parallel entries.
	 */
	private LinearLayout mTimeLineParallelItems;

	/**
	 * The layout for the hours in the timeline.
	 */
	private LinearLayout mTimeLineHeader;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DATE_START_DIALOG_ID = 0;
	private static final int DATE_END_DIALOG_ID = 1;

	/**
	 * Enumeration of the available display modes.
	 */
	private static enum SwitchMode {
		DAY, WEEK, MONTH, CUSTOM;
	};

	/**
	 * A list-adapter for holding the summary per project.
	 */
	private ProjectSummaryAdapter mProjectAdapter;
	/**
	 * The view for holding the summary per project.
	 */
	private ListView mListView;
	/**
	 * The list of the projects to be shown.
	 */
	private List<TimeTrackProject> mProjects = new ArrayList<TimeTrackProject>();
	/**
	 * The switcher (only visible when using week, month or day instead of
	 * custom).
	 */
	private TextView mSwitcher;
	/**
	 * The widget for the start-date (custom mode only).
	 */
	private TextView mStart;
	/**
	 * The widget for the end-date (custom mode only).
	 */
	private TextView mEnd;
	
	/**
	 * The widget for displaying the summary.
	 */
	private TextView mSummaryView;
	
	/**
	 * The widget for displaying the charge.
	 */
	private TextView mSummaryChargeView;
	
	/**
	 * Hidden together with the total charge when that total is zero.
	 */
	private TextView mChargeHeader;
	/**
	 * The stored start-time (in milliseconds).
	 */
	private long mStartTime;
	/**
	 * The stored end-time (in milliseconds).
	 */
	private long mEndTime;
	/**
	 * The current year to display.
	 */
	private int mYear;
	/**
	 * The active week to display.
	 */
	private int mActiveWeek;
	/**
	 * The active month to display.
	 */
	private int mActiveMonth;
	/**
	 * The active day to display.
	 */
	private int mActiveDay;
	/**
	 * The current month.
	 */
	private int mMonth;
	/**
	 * The current day.
	 */
	private int mDay;
	/**
	 * Zero-based (January = 0) labels for the months.
	 */
	private String[] mMonthLabels;
	/**
	 * The total amount of time (in milliseconds).
	 */
	private long mTotal;

	/**
	 * The current time-frame type (e.g. Day).
	 */
	private SwitchMode mCurrentMode;

	/**
	 * The preferences.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * Charge summed over listed projects that have a client; reset on every refresh.
	 */
	private float mTotalCharge;

	// the callback received when the user "sets" the start date in the
	// custom mode
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// The start is the beginning of the chosen day, so entries from that whole day are
			// included.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			String date = Utils.getDateFormat(getApplicationContext()).format(
					c.getTime());
			mStart.setText(date);
			mStartTime = c.getTimeInMillis();
			// Refreshes at once with whatever end-time is stored, which may still be the one from
			// the previous mode.
			refreshProjects();
		}
	};

	// the callback received when the user "sets" the end date in the
	// custom mode
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// The end is the last full second of the chosen day, making the picked day inclusive.
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 0);

			String date = Utils.getDateFormat(getApplicationContext()).format(
					c.getTime());
			mEnd.setText(date);
			mEndTime = c.getTimeInMillis();
			refreshProjects();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);

		setupActionBar();
		setupNavigation();

		mStart = (TextView) findViewById(R.id.datePickerStart);
		mStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(DATE_START_DIALOG_ID);
				}
			}
		});
		mEnd = (TextView) findViewById(R.id.datePickerEnd);
		mEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(DATE_END_DIALOG_ID);
				}
			}
		});

		mTimeLineHeader = (LinearLayout) findViewById(R.id.layoutTimelineHeader);
		mTimeLineItems = (LinearLayout) findViewById(R.id.layoutTimelineItems);
		mTimeLineParallelItems = (LinearLayout) findViewById(R.id.layoutTimelineParallels);

		DateFormatSymbols symbols = new DateFormatSymbols();
		mMonthLabels = symbols.getMonths();
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mActiveWeek = c.get(Calendar.WEEK_OF_YEAR);
		mActiveMonth = mMonth; // remember that those zero-based
		mActiveDay = c.get(Calendar.DAY_OF_MONTH);

		mProjectAdapter = new ProjectSummaryAdapter(this, R.layout.summary_item,
				mProjects);

		mListView = (ListView)findViewById(R.id.list);
		mListView.setEmptyView(findViewById(R.id.listEmpty));
		mListView.setAdapter(mProjectAdapter);
		
		mSummaryView = (TextView) findViewById(R.id.summary);
		mSummaryChargeView = (TextView) findViewById(R.id.summaryCharge);

		createButtons();

		mSwitcher = (TextView) findViewById(R.id.switcherText);

		// show week by default
		mCurrentMode = SwitchMode.WEEK;
		// addProject reads mPrefs for charges, so it must be set before any refresh.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Falls back to EUR when no currency is stored; the value is only used in the header text.
		String cur = mPrefs.getString("currencyPref", "EUR");
		mChargeHeader = (TextView)findViewById(R.id.chargeHeader);
		mChargeHeader.setText(this.getString(R.string.summary_charge_header, cur));
	}
	
	@Override
	public void ready() {
		// Restoring the time-frame refreshes the projects through getService(), so it runs in
		// ready() rather than in onCreate.
		restoreState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// navigation entry of the summary
		selectItem(NAV_SUMMARY);
	}

	@Override
	protected void onPause() {
		// The mode is saved every time the activity pauses, before the superclass call.
		saveState();
		super.onPause();
	}

	/**
	 * Restore the saved state, that is the time-frame last used.
	 */
	private void restoreState() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Any stored value other than MONTH, WEEK or DAY, including CUSTOM, opens the custom mode.
		String mode = prefs.getString("summary_mode", SwitchMode.WEEK.toString());
		if (mode.equals(SwitchMode.MONTH.name())) {
			showMonth();
		} else if (mode.equals(SwitchMode.WEEK.name())) {
			showWeek();
		} else if (mode.equals(SwitchMode.DAY.name())) {
			showDay();
		} else {
			showCustom();
		}
	}

	/**
	 * Save the state, that is persist the time-frame.
	 */
	private void saveState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("summary_mode", 
				mCurrentMode != null ? mCurrentMode.toString() : SwitchMode.WEEK.name());
		// commit() writes synchronously, so the mode is saved before the activity goes further
		// into the background.
		editor.commit();
	}

	/**
	 * Create the buttons at the bottom of the page, register the listeners.
	 */
	private void createButtons() {
		Button custom = (Button) findViewById(R.id.buttonCustom);
		Button week = (Button) findViewById(R.id.buttonWeek);
		Button month = (Button) findViewById(R.id.buttonMonth);
		Button day = (Button) findViewById(R.id.buttonDay);

		// custom date range
		custom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCustom();
			}
		});

		// display summary for the current week (by default)
		week.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWeek();
			}
		});

		// displays summary for the current month (by default)
		month.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMonth();
			}
		});

		// displays the summary for the current day (today, by default)
		day.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDay();
			}
		});

		// register the previous-button
		ImageView previous = (ImageView) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMode == SwitchMode.WEEK) {
					// Weeks are 1-based. Stepping back from week 1 moves to the last week of the
					// previous year, as the calendar counts weeks for that year.
					if (mActiveWeek > 1) {
						mActiveWeek = mActiveWeek - 1;
					} else {
						// active week is in previous year
						mYear = mYear - 1;
						Calendar c = Calendar.getInstance();
						c.clear();
						c.set(Calendar.YEAR, mYear);
						// determine the number of weeks for the year
						mActiveWeek = c.getActualMaximum(Calendar.WEEK_OF_YEAR);
					}
					showWeek();
				} else if (mCurrentMode == SwitchMode.MONTH) {
					// Months are zero-based (0 to 11), matching Calendar.MONTH and mMonthLabels.
					if (mActiveMonth > Calendar.JANUARY) {
						mActiveMonth = mActiveMonth - 1;
					} else {
						// jump into previous year
						mActiveMonth = Calendar.DECEMBER;
						mYear = mYear - 1;
					}
					showMonth();
				} else if (mCurrentMode == SwitchMode.DAY) {
					if (mActiveDay > 1) {
						mActiveDay = mActiveDay - 1;
						showDay();
					} // else reached beginning of month which has not been
						// implemented yet
				}
			}
		});

		// register the next-button
		ImageView next = (ImageView) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMode == SwitchMode.WEEK) {
					Calendar c = Calendar.getInstance();
					c.clear();
					c.set(Calendar.YEAR, mYear);
					// determine the number of weeks for the year
					int weeks = c.getActualMaximum(Calendar.WEEK_OF_YEAR);
					// After the last week of the year, the next step wraps to week 1 of the
					// following year.
					if (mActiveWeek < weeks) {
						mActiveWeek = mActiveWeek + 1;
					} else {
						mActiveWeek = 1;
						mYear = mYear + 1;
					}
					showWeek();
				} else if (mCurrentMode == SwitchMode.MONTH) {
					if (mActiveMonth < Calendar.DECEMBER) {
						mActiveMonth = mActiveMonth + 1;
					} else {
						mActiveMonth = Calendar.JANUARY;
						mYear = mYear + 1;
					}
					showMonth();
				} else if (mCurrentMode == SwitchMode.DAY) {
					Calendar c = Calendar.getInstance();
					// The upper bound is the length of the current month, which matches showDay.
					// Day mode never crosses into another month.
					int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (mActiveDay < days) {
						mActiveDay = mActiveDay + 1;
						showDay();
					}
				}
			}
		});
	}

	/**
	 * Handles switching to week mode.
	 */
	private void showWeek() {
		findViewById(R.id.layout_timeline).setVisibility(View.GONE);
		mCurrentMode = SwitchMode.WEEK;
		findViewById(R.id.layoutCustom).setVisibility(View.GONE);
		findViewById(R.id.layoutSwitcher).setVisibility(View.VISIBLE);
		mSwitcher.setText(getString(R.string.summary_week, mActiveWeek, mYear));

		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, mYear);
		// After clear(), the calendar resolves YEAR and WEEK_OF_YEAR to midnight of the first day
		// of that week.
		c.set(Calendar.WEEK_OF_YEAR, mActiveWeek);

		// start-time
		mStartTime = c.getTimeInMillis();

		// end-time: the week's last day, six days after its first in any locale
		c.add(Calendar.DAY_OF_MONTH, 6);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		// end-time is in milliseconds
		mEndTime = c.getTimeInMillis();

		refreshProjects();
	}

	/**
	 * Handle switching to month mode.
	 */
	private void showMonth() {
		findViewById(R.id.layout_timeline).setVisibility(View.GONE);
		mCurrentMode = SwitchMode.MONTH;
		findViewById(R.id.layoutCustom).setVisibility(View.GONE);
		findViewById(R.id.layoutSwitcher).setVisibility(View.VISIBLE);
		// mActiveMonth stays within 0 to 11, so only real month names are read.
		mSwitcher.setText(mMonthLabels[mActiveMonth] + " " + mYear);

		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, mYear);
		// After clear(), the start is midnight on day 1 of the month. The end moves to the month's
		// actual last day, for example 29 for February in a leap year.
		c.set(Calendar.MONTH, mActiveMonth);

		// start-time
		mStartTime = c.getTimeInMillis();

		// end-time
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		mEndTime = c.getTimeInMillis();

		refreshProjects();
	}

	/**
	 * Handle switching to day mode.
	 */
	private void showDay() {
		// The timeline is only shown in day mode; every other mode hides it.
		findViewById(R.id.layout_timeline).setVisibility(View.VISIBLE);
		mCurrentMode = SwitchMode.DAY;
		findViewById(R.id.layoutCustom).setVisibility(View.GONE);
		findViewById(R.id.layoutSwitcher).setVisibility(View.VISIBLE);

		// Day mode always uses the current month and year, with only the day replaced by
		// mActiveDay.
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		c.set(Calendar.DAY_OF_MONTH, mActiveDay);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String date = DateFormat.getDateFormat(this).format(c.getTime());

		mSwitcher.setText(date);
		mStartTime = c.getTimeInMillis();

		// end-time
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		mEndTime = c.getTimeInMillis();

		refreshProjects();
		// Must run after refreshProjects, because the timeline is built from the mProjects list it
		// fills.
		createTimeline();
	}

	/**
	 * Creates a timeline of the current day.
	 */
	private void createTimeline() {

		// The timeline is rebuilt completely on each call, so views from the previous day are
		// removed first.
		mTimeLineHeader.removeAllViews();
		mTimeLineItems.removeAllViews();
		mTimeLineParallelItems.removeAllViews();

		// get all entries, sort them by date, determine minutes to show
		// consider long-breaks
		List<TimeTrackEntry> sortedList = new ArrayList<TimeTrackEntry>();
		List<TimeTrackEntry> sortedEnd = new ArrayList<TimeTrackEntry>();

		// mProjects is already flat: each listed project once, with its entries of the day
		for (TimeTrackProject p : mProjects) {
			List<TimeTrackEntry> entries = p.getEntries();
			sortedList.addAll(entries);
			sortedEnd.addAll(entries);
		}
		// sort by start-time
		if (!sortedList.isEmpty()) {
			Collections.sort(sortedList, new Utils.DateComparator(1,
					Utils.DateComparator.SortField.START));
			Collections
					.sort(sortedEnd, new Utils.DateComparator(-1, Utils.DateComparator.SortField.END));

			Calendar cal = Calendar.getInstance();
			// start at the full hour of the earliest entry
			cal.setTime(sortedList.get(0).getStart());
			cal.set(Calendar.MINUTE, 0);

			long duration;

			// The first element of sortedEnd gives the right edge of the timeline. A null end
			// means the entry is still running, so the current time is used.
			if (sortedEnd.get(0).getEnd() != null) {
				duration = sortedEnd.get(0).getEnd().getTime()
						- cal.getTimeInMillis();
			} else {
				duration = new Date().getTime() - cal.getTimeInMillis();
			}

			// how many hours are to show?
			float seconds = duration / 1000;
			float hours = (seconds / 3600);
			float minutes = (seconds - (3600 * hours)) / 60;
			int max = (int) Math.ceil(hours + minutes);
			int maxWidth = getWindowManager().getDefaultDisplay().getWidth() - 100;
			// determine width for item
			int itemWidth;
			if (max > 0) {
				// The max > 0 check avoids a division by zero when the span rounds to no hours.
				itemWidth = maxWidth / max;
			} else {
				itemWidth = maxWidth;
			}

			cal.setTime(sortedList.get(0).getStart());
			// add start-hour-labels
			int start = cal.get(Calendar.HOUR_OF_DAY);
			int end = start + max;
			// The bound is inclusive, so max + 1 hour labels are added.
			for (int i = start; i <= end; i++) {
				TextView item = new TextView(this);
				item.setText(i + "");
				item.setWidth(itemWidth);
				mTimeLineHeader.addView(item);
			}
			List<TimeTrackEntry> parallels = new ArrayList<TimeTrackEntry>();
			TimeTrackEntry last = null;

			for (TimeTrackEntry e : sortedList) {
				int color = R.color.dailyoverview;
				long time = e.getSum();
				// make sure we don't have parallels before inserting pause or
				// time
				if (last != null) {
					Date lastEnd = last.getEnd();
					if (lastEnd == null) {
						// still running
						lastEnd = new Date();
					}
					// An entry that starts before the previous one ends goes to the overlap row.
					// "last" is not updated for it, so later entries are compared with the last
					// non-overlapping entry.
					if (e.getStart().after(lastEnd) || e.getStart().equals(lastEnd)) {
						// determine minutes between end of last and start of
						// current
						long pause = e.getStart().getTime() - lastEnd.getTime();
						if (pause > 0) {
							// add a break if pause > 0
							addTimeLineItem(pause, itemWidth, 0);
						}
					} else {
						parallels.add(e);
						continue;
					}
				} else {
					// create first break
					long pause = cal.get(Calendar.MINUTE) * 60 * 1000;
					if (pause > 0) {
						// add a break if pause > 0
						addTimeLineItem(pause, itemWidth, 0);
					}
				}

				TextView item = addTimeLineItem(time, itemWidth, 2);
				item.setBackgroundResource(color);
				item.setText(e.getDescription());
				item.setSingleLine();
				last = e;
			}

			// add parallels, placed from the full hour where the timeline starts
			long begin = sortedList.get(0).getStart().getTime() - cal.get(Calendar.MINUTE) * 60 * 1000;
			for (TimeTrackEntry e : parallels) {
				long pause = e.getStart().getTime() - begin;
				int margin = getItemWidth(pause, itemWidth);
				int width = getItemWidth(e.getSum(), itemWidth);

				TextView item = new TextView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = margin;
				item.setBackgroundResource(R.color.dailyoverviewOverlap);
				item.setSingleLine();
				item.setText(e.getDescription());
				mTimeLineParallelItems.addView(item, params);
			}

		}
	}

	/**
	 * Is calculating the amount of pixels to represent the duration.
	 * 
	 * @param duration
	 *            The duration in milliseconds.
	 * @param itemWidth
	 *            The item-width for an hour.
	 * @return The amount of pixels representing the duration.
	 */
	private int getItemWidth(long duration, int itemWidth) {
		// Converts milliseconds to pixels at itemWidth per hour. For example, 5,400,000 ms is 5400
		// s, which gives 1 hour and 30 minutes; at 100 px per hour that is 150 px.
		float seconds = duration / 1000;
		int hours = (int) (seconds / 3600);
		float minutes = (seconds - (hours * 3600)) / 60;
		int width = (int) ((hours * itemWidth) + ((minutes / 60) * itemWidth));
		return width;
	}

	/**
	 * Add a time-line item, for pause or actual work.
	 * 
	 * @param duration
	 *            The duration in milliseconds.
	 * @param itemWidth
	 *            The item width to represent one hour.
	 * @param buffer
	 *            The buffer before that item.
	 * @return The added item as TextView.
	 */
	private TextView addTimeLineItem(long duration, int itemWidth, int buffer) {
		int width = getItemWidth(duration, itemWidth);
		TextView item = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = buffer;
		mTimeLineItems.addView(item, params);
		return item;	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused, so these initial dates apply
		// only the first time. The year is mYear, which week and month navigation change.
		Dialog dialog;
		switch (id) {
		case DATE_START_DIALOG_ID:
			dialog = new DatePickerDialog(this, mStartDateSetListener, mYear,
					mMonth, mDay);
			break;
		case DATE_END_DIALOG_ID:
			dialog = new DatePickerDialog(this, mEndDateSetListener,
					mYear, mMonth, mDay);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Refreshes the table by using the new start- and end-times.
	 */
	private void refreshProjects() {
		// addProject only adds to these totals, so they must start at zero on every refresh.
		mTotal = 0;
		mTotalCharge = 0;

		mProjects.clear();
		List<TimeTrackProject> projects = getService().getProjects(null);

		// create list of ids to have a lightweight query
		List<String> ids = new ArrayList<String>();
		ProjectIterator it = new ProjectIterator(projects);
		while (it.hasNext()) {
			TimeTrackProject p = it.next();
			ids.add(p.getId());
		}

		List<TimeTrackProject> myProjects = Utils.createProjectTreeSnapshot(
				ids, getService());
		for (TimeTrackProject p : myProjects) {
			addProject(p);
		}

		mProjectAdapter.notifyDataSetChanged();
		mSummaryView.setText(Utils.formatDuration(mTotal));
		
		// Show-hide total charge
		if (mTotalCharge == 0) {
			mChargeHeader.setVisibility(View.INVISIBLE);
			mSummaryChargeView.setVisibility(View.INVISIBLE);
		} else {
			mChargeHeader.setVisibility(View.VISIBLE);
			mSummaryChargeView.setVisibility(View.VISIBLE);
			mSummaryChargeView.setText(this.getString(R.string.summary_charge, mTotalCharge));
		}
	}

	/**
	 * Adds a project to the currently calculated list (mProject). This method
	 * recursively adds the children of the project.
	 * 
	 * @param project
	 *            The project to be added.
	 */
	private void addProject(TimeTrackProject project) {
		// Only entries inside [mStartTime, mEndTime] count. A project without entries in the range
		// is not listed, but its children are still visited below.
		List<TimeTrackEntry> entries = getService().getTimeTrackEntries(
				project.getId(), mStartTime, mEndTime);
		if (!entries.isEmpty()) {
			// calculate total
			long total = 0;
			for (TimeTrackEntry e : entries) {
				total = total + e.getSum();
			}
			mTotal += total;

			project.setEntries(entries);
			mProjects.add(project);
			
			// calculate charge
			if(project.getClient() != null) {
				float charge = Utils.getCharge(mPrefs, project.getClient(), total);
				mTotalCharge += charge;
			}
		}

		if (project.getChildren() != null) {
			for (TimeTrackProject p : project.getChildren()) {
				addProject(p);
			}
		}
	}

	/**
	 * Displays the layout for defining custom start- and end-times.
	 */
	private void showCustom() {
		findViewById(R.id.layout_timeline).setVisibility(View.GONE);
		mCurrentMode = SwitchMode.CUSTOM;
		findViewById(R.id.layoutCustom).setVisibility(View.VISIBLE);
		// hide week switcher
		findViewById(R.id.layoutSwitcher).setVisibility(View.GONE);
		// clear list
		mProjects.clear();
		mProjectAdapter.notifyDataSetChanged();
		// clear summary
		mSummaryView.setText("");
	}
}
