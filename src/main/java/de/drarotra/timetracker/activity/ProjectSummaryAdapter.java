/*
 * Renders one summary list row per project, showing its path name, the summed duration of its
 * entries and, when positive, a charge worked out from that sum for the project's client. getView
 * reuses or inflates the row view and hands it to fillItemView, which fills three TextViews.
 */
package de.drarotra.timetracker.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ProjectSummaryAdapter extends ProjectAdapter {

	private SharedPreferences mPrefs;
		
	public ProjectSummaryAdapter(Context context, int textViewResourceId, List<TimeTrackProject> objects) {
		super(context, textViewResourceId, objects);
		// Preferences are read once here and passed to Utils.getCharge for every row.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mResource, null);
		}
		final TimeTrackProject p = getItem(position);
		// A null item returns the view unfilled, so a recycled view keeps its old texts.
		if (p != null) {
			fillItemView(v, p);
		}
		return v;
	}

	@Override
	protected void fillItemView(View v, TimeTrackProject p) {
		final TextView item = (TextView) v.findViewById(R.id.projectName);
		StringBuffer buf = new StringBuffer();
		createProjectPath(p, buf);
		item.setText(buf.toString());
		
		final TextView sum = (TextView) v.findViewById(R.id.projectSum);
		// With null entries the total stays 0 and is displayed as a zero duration.
		long total = 0;
		if (p.getEntries() != null) {
			for (TimeTrackEntry e : p.getEntries()) {
				total = total + e.getSum();
			}
		}
		sum.setText(Utils.formatDuration(total));
		
		final TextView chargeView = (TextView) v.findViewById(R.id.projectCharge);
		// isNotEmpty treats a null and an empty client alike, and both clear the charge.
		if(StringUtils.isNotEmpty(p.getClient())){
			float charge = Utils.getCharge(mPrefs, p.getClient(), total);
			if(charge > 0) {
				chargeView.setText(getContext().getString(R.string.summary_charge, charge));				
			} else {
				// recycled views may still show the charge of another project
				chargeView.setText("");
			}
		} else {
			chargeView.setText("");
		}
	}

}
