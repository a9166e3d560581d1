package de.drarotra.timetracker.model;

/**
 * defines one rule combining a condition and an action
 * 
 * 
 */
public interface Rule {

	/**
	 * @return the ID of this rule
	 */
	public String getId();
	
	/**
	 * @return the rule's condition
	 */
	public Condition getCondition();

	/**
	 * @param condition the new condition for the rule
	 */
	public void setCondition(Condition condition);

	/**
	 * @return the rules action
	 */
	public Action getAction();

	/**
	 * @param action the new action for the rule
	 */
	public void setAction(Action action);

	/**
	 * @return true if the rule is active
	 */
	public boolean isActive();

	/**
	 * @param active true activates the rule
	 */
	public void setActive(boolean active);
	
	/**
	 * start the rule engine - this may be done only when the rule is 
	 * active
	 */
	public void start();
	
	/**
	 * stop the rule
	 */
	public void stop();

	/**
	 * @return the project id the rule applies for
	 */
	public String getProjectId();
	
	/**
	 * @param projectId the new project id for the rule
	 */
	public void setProjectId(String projectId);
	
	/**
	 * @return task id to perform the action on
	 */
	public String getTaskId();
	
	/**
	 * @param taskId the new task ID
	 */
	public void setTaskId(String taskId);
	
}
