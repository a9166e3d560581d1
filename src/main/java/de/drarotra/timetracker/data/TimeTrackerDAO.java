package de.drarotra.timetracker.data;

import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.File;
import java.util.List;

/**
 * Data access object for timetracker.
 * 
 *
 */
public interface TimeTrackerDAO {

    /**
     * Stores a project.
     * @param project project to store
     */
    void storeProject(TimeTrackProject project);

    /**
     * Stores a time entry.
     * @param timeEntry time entry to store
     */
    void storeTimeEntry(TimeTrackEntry timeEntry);

    /**
     * Deletes a project.
     * @param projectId project id
     */
    void deleteProject(String projectId);

    /**
     * Deletes an entry.
     * @param entryId entry id to delete
     */
    void deleteTimeEntry(String entryId);

    /**
     * Returns all projects.
     * @return list of project
     */
    List<TimeTrackProject> getAllProjects();

    /**
     * Exports data to given file.
     * @param f file to export data to
     * @throws TimeTrackerException if export fails or user is not set
     */
    void exportToFile(File f) throws TimeTrackerException;

    /**
     * Loads all time entries for given project.
     * @param id project id
     * @return list or time entries of this project
     */
    List<TimeTrackEntry> getAllTimeEntries(String id);

    /**
     * Returns project with given id.
     * @param id project id
     * @return project or <code>null</code> if project not found
     */
    TimeTrackProject getProject(String id);

    /**
     * Returns an entry.
     * @param entryId entry id
     * @return entry or NULL
     */
    TimeTrackEntry getTimeEntry(String entryId);

    /**
     * Set user.
     * @param username username
     */
    void setUser(String username);

    /**
     * Returns current user.
     * @return the current user
     */
    String getUser();

    /**
     * Store data.
     * @throws TimeTrackerException in case of error
     */
    void save() throws TimeTrackerException;

    /**
     * Set data store.
     * @param file File to read from
     * @throws TimeTrackerException in case of error
     */
    void loadFromFile(final File file) throws TimeTrackerException;
}
