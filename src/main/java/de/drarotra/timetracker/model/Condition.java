package de.drarotra.timetracker.model;

/**
 * a rule condition
 * 
 * 
 */
public interface Condition {

	/**
	 * @param rule the rule to test
	 * @return true if the condition applies
	 */
	public boolean applies(Rule rule);
	
}
