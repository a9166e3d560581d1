/*
 * Rule action that closes the first open time entry of the rule's project once the service reports
 * ready. It sets the entry's end to now, rounds the entry by the user's preference and stores the
 * update, then clears the rule's task ID and saves the rules.
 */
package de.drarotra.timetracker.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.Date;

import org.simpleframework.xml.Root;

/**
 * Rule action - end the running task of the rule's project
 * 
 * 
 */
@Root
public class EndTaskAction implements Action {

	public EndTaskAction() {
	}

	@Override
	public void execute(final Rule rule) {
		ServiceManager.getInstance().registerListener(new ServiceManager.ServiceReadyListener() {
			
			@Override
			public void ready() {
				doExecute(rule);
			}
		});
	}

	private void doExecute(Rule rule) {
		TimeTrackProject prj=ServiceManager.getInstance().getService().getProject(rule.getProjectId());
		for (TimeTrackEntry e: prj.getEntries()) {
			// Only an entry without an end is open, so closed entries are skipped, and the break
			// below stops the loop after the first open one.
			if (e.getEnd()!=null) {
				continue;
			}
			e.setEnd(new Date());
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(RuleManager.getInstance().getContext());
			String roundString = prefs.getString("roundTimesPref", "0");

			// A missing or non-numeric preference leaves rounding at 0.
			int roundInt = 0;
			try {
				roundInt = Integer.parseInt(roundString);
			} catch (Exception ex) {
				// cannot parse pref to int - default to 0
			}
			
			Utils.roundTimeEntry(e, roundInt);
			ServiceManager.getInstance().getService().updateTimeTrackEntry(e);
			
			rule.setTaskId(null);
			RuleManager.getInstance().save();
			break;
		}
	}
	
	@Override
	public String toString() {
		return ServiceManager.getInstance().getService().getString(R.string.timeentry_end);
	}

}
