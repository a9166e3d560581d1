package de.drarotra.timetracker.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;

import de.drarotra.timetracker.activity.AbstractDrawerActivity;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.Calendar;

/**
 * Base for the fragments hosted by MainActivity. It inflates the subclass's options menu and
 * passes ready() on while the fragment is started, also when the service was ready before the
 * fragment was created.
 */
public abstract class AbstractFragment extends Fragment implements ServiceManager.ServiceReadyListener {
	/**
	 * Options menu resource, set by subclasses in onCreate. 0 means no menu entries.
	 */
	protected int mMenuId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mMenuId != 0) {
			inflater.inflate(mMenuId, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Calls ready() at once if the service is already bound.
		ServiceManager.getInstance().registerListener(this);
	}

	@Override
	public void onStop() {
		ServiceManager.getInstance().unregisterListener(this);
		super.onStop();
	}

	/**
	 * Called once the service is available. Fragments that need the service override this.
	 */
	@Override
	public void ready() {
	}

	/**
	 * Sets the title of the hosting activity's action bar, if it has one.
	 */
	protected void setTitle(String title) {
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (bar != null) {
				bar.setTitle(title);
			}
		}
	}

	/**
	 * Marks the given navigation item (AbstractDrawerActivity.NAV_*) in the host's drawer.
	 */
	protected void selectItem(int position) {
		if (getActivity() instanceof AbstractDrawerActivity) {
			((AbstractDrawerActivity) getActivity()).selectItem(position);
		}
	}

	/**
	 * Shows a date picker preset to the "year", "month" (zero-based) and "day" of args, or to
	 * today when args is null.
	 */
	protected void showDatePicker(DatePickerDialog.OnDateSetListener listener, Bundle args) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		if (args != null) {
			year = args.getInt("year", year);
			month = args.getInt("month", month);
			day = args.getInt("day", day);
		}
		new DatePickerDialog(getActivity(), listener, year, month, day).show();
	}

	/**
	 * Shows a time picker preset to the "hour" (0-23) and "minute" of args, or to now when args is
	 * null.
	 */
	protected void showTimePicker(TimePickerDialog.OnTimeSetListener listener, Bundle args) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (args != null) {
			hour = args.getInt("hour", hour);
			minute = args.getInt("minute", minute);
		}
		new TimePickerDialog(getActivity(), listener, hour, minute,
				DateFormat.is24HourFormat(getActivity())).show();
	}
}
