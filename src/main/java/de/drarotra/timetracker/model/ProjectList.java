/*
 * XML root wrapper that lets Simple serialize a list of projects as one document.
 */
package de.drarotra.timetracker.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ProjectList {

	@ElementList
	private List<TimeTrackProject> projects;

	/**
	 * Needed by Simple for deserialization, and projects stays null until a list is set.
	 */
	public ProjectList() {
		// do nothing
	}
	
	public ProjectList(List<TimeTrackProject> projects) {
		this.projects = projects;
	}
	
	/**
	 * @return the projects
	 */
	public List<TimeTrackProject> getProjects() {
		return this.projects;
	}

	/**
	 * @param projects the projects to set
	 */
	public void setProjects(List<TimeTrackProject> projects) {
		this.projects = projects;
	}

}
