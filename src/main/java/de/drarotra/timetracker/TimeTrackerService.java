package de.drarotra.timetracker;

import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.List;

/**
 * Service for managing projects and their time entries. Used locally by the app, remotely through
 * SOAP and REST, and on both sides by the synchronization.
 * 
 */
public interface TimeTrackerService {

	/**
	 * Creates a time entry in a project.
	 * @param entry the entry to create
	 * @param projectId id of the project the entry belongs to
	 */
	void createTimeTrackEntry(TimeTrackEntry entry, String projectId);

	/**
	 * Stores a changed time entry and raises its version.
	 * @param entry the changed entry
	 */
	void updateTimeTrackEntry(TimeTrackEntry entry);

	/**
	 * Deletes a time entry.
	 * @param entryId id of the entry
	 */
	void deleteTimeTrackEntry(String entryId);

	/**
	 * Returns a time entry.
	 * @param entryId id of the entry
	 * @return the entry or <code>null</code> if it is unknown
	 */
	TimeTrackEntry getTimeTrackEntry(String entryId);

	/**
	 * Returns the time entries of a project within a time range.
	 * @param projectId id of the project
	 * @param start lower bound in ms, 0 for none
	 * @param end upper bound in ms, 0 for none
	 * @return the entries, never <code>null</code>
	 */
	List<TimeTrackEntry> getTimeTrackEntries(String projectId, long start, long end);

	/**
	 * Creates a project.
	 * @param project the project to create
	 * @param parentId id of the parent project, <code>null</code> or empty for a top-level project
	 */
	void createProject(TimeTrackProject project, String parentId);

	/**
	 * Stores a changed project and raises its version.
	 * @param project the changed project
	 */
	void updateProject(TimeTrackProject project);

	/**
	 * Deletes a project together with its children.
	 * @param projectId id of the project
	 */
	void deleteProject(String projectId);

	/**
	 * Returns a project found at any depth of the project tree.
	 * @param projectId id of the project
	 * @return the project or <code>null</code> if it is unknown
	 */
	TimeTrackProject getProject(String projectId);

	/**
	 * Returns the children of a project.
	 * @param parent the parent project, <code>null</code> for the top-level projects
	 * @return the projects, never <code>null</code>
	 */
	List<TimeTrackProject> getProjects(TimeTrackProject parent);

	/**
	 * Saves the data of the current user.
	 */
	void save();

	/**
	 * Logs a user in and loads his data.
	 * @param username the user name
	 * @param password the password
	 * @return a ticket for the session
	 */
	String login(String username, String password);

	/**
	 * Saves the data and logs the user out.
	 * @param ticket the ticket returned by login
	 */
	void logout(String ticket);
}
