package de.drarotra.timetracker.model;

/**
 * A rule action
 * 
 * 
 */
public interface Action {

	/**
	 * executes the action
	 * 
	 * @param rule the rule to execute the action for
	 */
	public void execute(Rule rule);

}
