/*
 * Base class for concrete rules. It holds the condition and action pair, the project and task IDs,
 * an active flag and a string ID, all mapped to XML by Simple annotations, while subclasses supply
 * start and stop.
 */
package de.drarotra.timetracker.model;

import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * basic implementation of a rule
 * 
 * 
 */
@Root
public abstract class BasicRule implements Rule {

	@Element
	protected Action mAction;

	@Element
	protected Condition mCondition;

	@Element
	protected String mProject;

	/**
	 * Optional in XML because it stays null until StartTaskAction stores the started entry's ID,
	 * and EndTaskAction sets it back to null.
	 */
	@Element(required=false)
	protected String mTask;

	@Element
	protected boolean mActive=true;

	@Attribute
	protected String mId;

	/**
	 * creates the rule using a random ID
	 */
	public BasicRule() {
		// Each new instance gets a random UUID, and loading from XML replaces it with the stored
		// mId attribute.
		mId=UUID.randomUUID().toString();
	}
	
	@Override
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId=id;
	}

	@Override
	public Condition getCondition() {
		return mCondition;
	}

	@Override
	public void setCondition(Condition condition) {
		mCondition=condition;
	}

	@Override
	public Action getAction() {
		return mAction;
	}

	@Override
	public void setAction(Action action) {
		mAction=action;
	}

	@Override
	public boolean isActive() {
		return mActive;
	}

	@Override
	public void setActive(boolean active) {
		mActive=active;
	}

	@Override
	public String getProjectId() {
		return mProject;
	}

	@Override
	public void setProjectId(String projectId) {
		mProject=projectId;
	}

	@Override
	public String getTaskId() {
		return mTask;
	}

	@Override
	public void setTaskId(String taskId) {
		mTask=taskId;
	}

}
