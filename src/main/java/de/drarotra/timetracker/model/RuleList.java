package de.drarotra.timetracker.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * holds a list of rules and acts as entry class for SimpleXML
 *
 */
@Root
public class RuleList {

	@ElementList
	private List<Rule> mRules;

	public List<Rule> getRules() {
		// Created lazily so callers never get null, even when the XML held no list.
		if (mRules==null) {
			mRules=new ArrayList<Rule>();
		}
		return mRules;
	}

	public void setRules(List<Rule> rules) {
		mRules = rules;
	}

}
