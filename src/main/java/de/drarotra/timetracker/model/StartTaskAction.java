/*
 * Rule action that opens a new time entry in the rule's project once the service is ready. The
 * entry gets the current start time, rounded, and the task name as its description, and its ID is
 * stored as the rule's task ID before the rules are saved.
 */
package de.drarotra.timetracker.model;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * task start action
 * 
 * 
 */
@Root
public class StartTaskAction implements Action {

	/**
	 * Becomes the description of each entry this action creates.
	 */
	@Element
	private String mTaskName;
	
	public StartTaskAction() {
		// do nothing
	}

	/**
	 * constructor
	 * 
	 * @param name the name of the task to start
	 */
	public StartTaskAction(String name) {
		mTaskName=name;
	}
	
	/**
	 * @return the task name
	 */
	public String getTaskName() {
		return mTaskName;
	}	
	
	@Override
	public void execute(final Rule rule) {
		// A non-null task ID means an entry started by this rule has not been ended yet, so
		// nothing new is started; EndTaskAction resets the ID to null.
		if (rule.getTaskId()!=null) {
			// safety check
			return;
		}
		
		ServiceManager.getInstance().registerListener(new ServiceManager.ServiceReadyListener() {
			
			@Override
			public void ready() {
				doExecute(rule);
			}
		});
	}
	
	private void doExecute(Rule rule) {
		TimeTrackEntry tte = new TimeTrackEntry();
		tte.setStart(new Date());
		Utils.roundTimeEntry(tte, ServiceManager.getInstance().getService());
		tte.setDescription(mTaskName);
		ServiceManager.getInstance().getService().createTimeTrackEntry(tte, rule.getProjectId());
		
		rule.setTaskId(tte.getId());
		RuleManager.getInstance().save();
	}
	
	@Override
	public String toString() {
		return ServiceManager.getInstance().getService().getString(R.string.timeentry_start)+" ("+mTaskName+")";
	}
}
