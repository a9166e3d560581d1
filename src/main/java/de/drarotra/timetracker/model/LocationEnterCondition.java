/*
 * Condition that holds when the last proximity alert reported entering the area. It casts its rule
 * to LocationRule, so any other rule type throws ClassCastException.
 */
package de.drarotra.timetracker.model;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.service.ServiceManager;

import org.simpleframework.xml.Root;

/**
 * Rule condition - the user enters the location
 * 
 * 
 */
@Root
public class LocationEnterCondition implements Condition {

	public LocationEnterCondition() {
	}

	@Override
	public boolean applies(Rule rule) {
		LocationRule loc=(LocationRule)rule;

		return loc.isEntering();
	}
	
	@Override
	public String toString() {
		return ServiceManager.getInstance().getService().getString(R.string.rule_location_condition_enter);
	}

}
