package de.drarotra.timetracker.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class TimeEntryList {

	/**
	 * Root wrapper for SimpleXML. The list is null after the default constructor until set or read
	 * from XML.
	 */
	@ElementList
	private List<TimeTrackEntry> entries;

	public TimeEntryList() {
		// do nothing
	}

	/**
	 * @param entries the new time entries to add
	 */
	public TimeEntryList(List<TimeTrackEntry> entries) {
		this.entries = entries;
	}

	/**
	 * @return the entries
	 */
	public List<TimeTrackEntry> getEntries() {
		return entries;
	}

	/**
	 * @param entries the entries to set
	 */
	public void setEntries(List<TimeTrackEntry> entries) {
		this.entries = entries;
	}

}
