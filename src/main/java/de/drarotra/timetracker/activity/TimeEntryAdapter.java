/*
 * Shows time entries as list rows whose detail lines can be expanded per entry. getView reuses or
 * inflates the row layout and hands it to displayItem, which fills whichever of the known views
 * the layout contains, so one adapter can serve several layouts. Expansion state is a list of
 * entry ids that toggleExpandedState flips and displayItem reads. The end time is also shown
 * whenever the default display is rotated. The charge line asks the project service for the
 * entry's project and computes an amount from the shared preferences.
 */
package de.drarotra.timetracker.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * ListAdapter that displays a list of TimeTrackEntry
 * 
 */
public class TimeEntryAdapter extends ArrayAdapter<TimeTrackEntry> {

	protected Context mContext;
	protected int mTextViewResourceId;
	/**
	 * Ids of expanded entries; an id appears at most once because toggleExpandedState adds it only
	 * when absent, and lookups scan the list linearly.
	 */
	private List<String> mExpanded = new ArrayList<String>();
	private Display mDisplay;
	private SharedPreferences mPrefs;

	public TimeEntryAdapter(Context context, int textViewResourceId,
			List<TimeTrackEntry> items) {
		super(context, textViewResourceId, items);
		this.mTextViewResourceId = textViewResourceId;
		this.mContext = context;
		// Fetched once here; displayItem reads its orientation on every bind, so each row reflects
		// the rotation at the moment it is bound.
		mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		TimeTrackEntry e = getItem(position);

		// When the item is null the view is returned untouched, which is null if there was no row
		// to recycle.
		if (e != null) {
			// Recycled rows skip inflation; displayItem sets every visibility it controls both
			// ways, so state left over from another entry is overwritten.
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(mTextViewResourceId, null);
			}

			displayItem(v, e);
		}
		return v;
	}

	/**
	 * Apply the TimeTrackEntry to the elements in a view guided by the view
	 * resource
	 */
	protected void displayItem(View v, TimeTrackEntry e) {
        // Any rotation other than ROTATION_0 (90, 180 or 270 degrees) forces the end line visible
        // further down.
        int orientation = mDisplay.getOrientation();

		TextView name = (TextView) v.findViewById(R.id.entryName);
		TextView start = (TextView) v.findViewById(R.id.entryStart);
		TextView end = (TextView) v.findViewById(R.id.entryEnd);
		TextView category = (TextView) v.findViewById(R.id.entryCategory);
		TextView comment = (TextView) v.findViewById(R.id.entryComment);
		TextView sum = (TextView) v.findViewById(R.id.entrySum);
		TextView charge = (TextView) v.findViewById(R.id.entryCharge);

		// Each view is optional and a layout lacking an id simply skips that part; the in-progress
		// marker is only touched when the name view exists, and it shows for entries with no end.
		if (name != null) {
			name.setText(e.getDescription());
			if (e.getEnd() == null) {
				if (v.findViewById(R.id.inprogress) != null) {
					v.findViewById(R.id.inprogress).setVisibility(View.VISIBLE);
				}
			} else {
				if (v.findViewById(R.id.inprogress) != null) {
					v.findViewById(R.id.inprogress).setVisibility(
							View.INVISIBLE);
				}
			}
		}
		if (start != null) {
			if (e.getStart() != null) {
				start.setText(formatDateTime(e.getStart()));
			} else {
				start.setText("");
			}
		}
		if (sum != null) {
			sum.setText(Utils.formatDuration(e.getSum()));
		}

		if (end != null) {
            // always display end date when the display is rotated
			if (mExpanded.contains(e.getId()) || orientation!= Surface.ROTATION_0) {
				end.setVisibility(View.VISIBLE);
				if (e.getEnd() != null) {
					end.setText(formatDateTime(e.getEnd()));
				} else {
					// An open entry shows the in-progress string in place of an end time.
					end.setText(mContext.getString(R.string.timeentry_inprogress));
				}
			} else {
				end.setVisibility(View.GONE);
			}
		}

		if (category != null) {
			// Category and comment need both expansion and a non-empty value; otherwise GONE
			// removes them from the layout entirely.
			if (mExpanded.contains(e.getId()) && StringUtils.isNotEmpty(e.getCategory())) {
				category.setVisibility(View.VISIBLE);
				category.setText(mContext.getString(R.string.timeentry_category_full, e.getCategory()));
			} else {
				category.setVisibility(View.GONE);
			}
		}
		
		if (comment != null) {
			if (mExpanded.contains(e.getId()) && StringUtils.isNotEmpty(e.getComment())) {
				comment.setVisibility(View.VISIBLE);
				comment.setText(mContext.getString(R.string.timeentry_comment_full, e.getComment()));
			} else {
				comment.setVisibility(View.GONE);
			}
		}

		if (charge != null) {
			// Expanded rows still hide the charge when getChargeText returns null.
			if (mExpanded.contains(e.getId())) {
				CharSequence text = getChargeText(e);
				if (text != null) {
					charge.setVisibility(View.VISIBLE);
					charge.setText(text);
				} else {
					charge.setVisibility(View.GONE);
				}
			} else {
				charge.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns null when the entry or its project id is null, the service finds no project, or the
	 * project has no client; otherwise formats Utils.getCharge for that client and the entry's
	 * sum, with the currency preference defaulting to "EUR".
	 */
	private CharSequence getChargeText(TimeTrackEntry e) {
		CharSequence text = null;
		
		if (e != null && e.getProject() != null) {
			TimeTrackProject p = ServiceManager.getInstance().getService().getProject(e.getProject());
			if (p != null) {
				String client = p.getClient();
				if (!StringUtils.isEmpty(client)) {
					float charge = Utils.getCharge(mPrefs, client, e.getSum());
					
					text = mContext.getString(R.string.timeentry_charge, charge, mPrefs.getString("currencyPref", "EUR"));
				}
			}
		}
		
		return text;
	}

	/**
	 * Only changes the set of ids; the row shows the new state the next time the list calls
	 * getView for it.
	 */
	public void toggleExpandedState(String entryId) {
		if (mExpanded.contains(entryId)) {
			mExpanded.remove(entryId);
		} else {
			mExpanded.add(entryId);
		}
	}

	private String formatDateTime(Date date) {
		// Date and time parts come from two separate formats joined by a space.
		return Utils.getDateFormat(mContext).format(date) + " " + Utils.getTimeFormat(mContext).format(date);
	}
}
