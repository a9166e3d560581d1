/*
 * Condition that holds when the last proximity alert reported leaving, read as the negated
 * entering flag of the LocationRule that the rule is cast to.
 */
package de.drarotra.timetracker.model;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.service.ServiceManager;

import org.simpleframework.xml.Root;

/**
 * Rule condition - the user leaves the location
 * 
 * 
 */
@Root
public class LocationLeaveCondition implements Condition {

	public LocationLeaveCondition() {
	}

	@Override
	public boolean applies(Rule rule) {
		LocationRule loc=(LocationRule)rule;

		return !loc.isEntering();
	}

	@Override
	public String toString() {
		return ServiceManager.getInstance().getService().getString(R.string.rule_location_condition_leave);
	}
}
