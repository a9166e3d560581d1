/*
 * Keeps one user's project tree in memory under a Projects root and persists it as one XML file
 * per user with the Simple XML Persister. A DateMatcher writes dates in UTC. setUser selects the
 * user and loads that user's file. The store and delete methods change the in-memory tree and set
 * dataChanged, and save writes the file only while that flag is set. Lookups walk the whole tree
 * through ProjectIterator, so ids match at any depth.
 */
package de.drarotra.timetracker.data;

import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Stores Projects as single XML files.
 * 
 *
 */
public class XmlDAO implements TimeTrackerDAO {

    /**
     * Logger.
     */
    private static Log log = LogFactory.getLog(XmlDAO.class);
    /**
     * Version.
     */
    private static int VERSION = 1;

    /**
     * Data file.
     */
    private File dataStore;
    /**
     * Current user.
     */
    private String currentUser = null;
    /**
     * Change flag.
     */
    private boolean dataChanged = false;
    /**
     * Root.
     */
    private Projects root = null;
    /**
     * Directory holding the per-user files; it must be set before getDataStore first runs, because
     * that method caches the file built from it.
     */
    private String parentDir;

    /**
     * Constructor.
     */
    public XmlDAO() {
    }

    public XmlDAO(final String parentDir) {
        this.parentDir = parentDir;
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#deleteProject(java.lang.String)
     */
    @Override
    public void deleteProject(final String projectId) {
        TimeTrackProject project = getProject(projectId);
        if (project != null) {
            // A child is removed from its parent's list and a top-level project (no or an empty
            // parent id, as in storeProject) from the root list; both use the project's equals.
            if (StringUtils.isNotEmpty(project.getParent())) {
                TimeTrackProject parent = getProject(project.getParent());
                if (parent != null && parent.getChildren() != null) {
                    parent.getChildren().remove(project);
                } else {
                    log.warn("Parent for project " + projectId + " not found");
                }
            } else {
                getProjects().remove(project);
            }
            // The flag is set whenever the project was found, even if its parent lookup failed and
            // nothing was removed.
            dataChanged = true;
        } else {
            log.warn("Project " + projectId + " not found");
        }
    }

    @Override
    public void deleteTimeEntry(final String entryId) {
        TimeTrackEntry entry = getTimeEntry(entryId);
        if (entry != null) {
            // The entry's project id gives its owner; the entry is removed from that project's
            // list using the entry's equals.
            TimeTrackProject project = getProject(entry.getProject());
            project.getEntries().remove(entry);
            dataChanged = true;
        }
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#getAllProjects()
     */
    @Override
    public List<TimeTrackProject> getAllProjects() {
        // Returns the live root list, so a caller's changes alter the stored tree without setting
        // dataChanged.
        return getProjects();
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#getAllTimeEntries(java.lang.String)
     */
    @Override
    public List<TimeTrackEntry> getAllTimeEntries(final String projectId) {
        TimeTrackProject project = getProject(projectId);
        // Hands out the project's own entry list, not a copy; null means the project id is
        // unknown.
        return project == null ? null : project.getEntries();
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#getProject(java.lang.String)
     */
    @Override
    public TimeTrackProject getProject(final String projectId) {
        // Linear search in children-first order; the first project whose id matches is returned.
        ProjectIterator it = new ProjectIterator(getProjects());
        while (it.hasNext()) {
            TimeTrackProject project = it.next();
            if (project.getId().equals(projectId)) {
                return project;
            }
        }
        return null;
    }

    @Override
    public TimeTrackEntry getTimeEntry(final String entryId) {
        // Scans the entries of every project, so the cost grows with the total number of entries.
        ProjectIterator it = new ProjectIterator(getProjects());
        while (it.hasNext()) {
            TimeTrackProject project = it.next();
            Iterator<TimeTrackEntry> entryIt = project.getEntries().iterator();
            while (entryIt.hasNext()) {
                TimeTrackEntry entry = entryIt.next();
                if (entry.getId().equals(entryId)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#storeProject(de.drarotra.timetracker.model.TimeTrackProject)
     */
    @Override
    public void storeProject(final TimeTrackProject project) {
        // Replaces a project that has the same id in its target list, or appends it. A non-empty
        // parent id makes that parent's children the target list. An unknown parent drops the call
        // with only a warning.
        boolean insert = true;
        List<TimeTrackProject> projectList = getProjects();
        if (StringUtils.isNotEmpty(project.getParent())) {
            TimeTrackProject parent = getProject(project.getParent());
            if (parent == null) {
                log.warn("Parent " + project.getParent() + " is unknown!");
                return;
            }
            projectList = parent.getChildren();
        }
        for (int i = 0; i < projectList.size(); i++) {
            if (projectList.get(i).getId().equals(project.getId())) {
                projectList.set(i, project);
                insert = false;
                break;
            }
        }
        if (insert) {
            projectList.add(project);
            // Sorting on insert keeps the list in the projects' natural order, while a replaced
            // project keeps its old position.
            Collections.sort(projectList);
        }
        dataChanged = true;
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#storeTimeEntry(de.drarotra.timetracker.model.TimeTrackEntry)
     */
    @Override
    public void storeTimeEntry(final TimeTrackEntry entry) {
        TimeTrackProject project = getProject(entry.getProject());
        if (project != null) {
            boolean insert = true;
            // Same replace-or-append by id as storeProject, but on the owning project's entries;
            // entries are not sorted.
            if (project.getEntries() != null && !project.getEntries().isEmpty()) {
                for (int i = 0; i < project.getEntries().size(); i++) {
                    if (project.getEntries().get(i).getId().equals(entry.getId())) {
                        project.getEntries().set(i, entry);
                        insert = false;
                        break;
                    }
                }
            }
            if (insert) {
                project.addEntry(entry);
            }
            dataChanged = true;
        } else {
            log.error("Project not found");
        }
    }

    @Override
    public synchronized void save() throws TimeTrackerException {
        // A user is required because the file name is derived from it.
        if (StringUtils.isEmpty(currentUser)) {
            throw new TimeTrackerException("No username was specified");
        }
        if (!dataChanged) {
            log.debug("Data not changed");
        } else {
            // An unreadable file is treated as new: the parent directory is created if needed and
            // the current version is stamped on the root before the first write. For
            // /data/timetrack_u1.xml the directory is /data.
            if (!getDataStore().canRead()) {
                try {
                    String dir = getDataStore().getAbsolutePath();
                    dir = dir.substring(0, dir.lastIndexOf(File.separator));
                    if (!(new File(dir)).isDirectory()) {
                        log.debug("Creating directory " + dir);
                        FileUtils.forceMkdir(new File(dir));
                    }
                } catch (IOException e) {
                    log.error("Failed to create file", e);
                    // Returns without throwing and leaves dataChanged set, so a later save tries
                    // again.
                    return;
                }
                root.version = VERSION;
            }

            XmlDAO.DateMatcher matcher = new DateMatcher();
            matcher.setTimeZone(TimeZone.getTimeZone("UTC"));
            Serializer serializer = new Persister(matcher);

            try {
                serializer.write(root, getDataStore());
                // Cleared only after a successful write, so a failed write keeps the changes
                // pending.
                dataChanged = false;
                log.info("Saved data:" + getDataStore());
            } catch (Exception e) {
                log.error("Failed to save", e);
                throw new TimeTrackerException(e);
            }
        }
    }

    public File getDataStore() {
        // The path is built once per user and cached. With parentDir /data and user u1 the file is
        // /data/timetrack_u1.xml. setUser resets the cache.
        if (dataStore == null) {
            
            String dir = parentDir;
            if (!dir.endsWith(File.separator)) {
                dir += File.separator;
            }
            File candidate = new File(dir + "timetrack_" + currentUser + ".xml");
            // A user name such as ../x would normalize to a file outside parentDir; such names are
            // rejected instead of resolving to a file.
            if (!isInside(new File(dir), candidate)) {
                throw new IllegalArgumentException("Invalid user name: " + currentUser);
            }
            dataStore = candidate;
        }
        return dataStore;
    }

    /**
     * Checks whether a file lies within a directory.
     * @param base directory
     * @param file file to check
     * @return <code>true</code> if file is located below base
     */
    private static boolean isInside(final File base, final File file) {
        // Both paths are made absolute and normalized, which resolves . and .. parts. normalize
        // returns null when .. climbs above the root, and that counts as outside.
        String basePath = FilenameUtils.normalize(base.getAbsolutePath());
        String filePath = FilenameUtils.normalize(file.getAbsolutePath());
        if (basePath == null || filePath == null) {
            return false;
        }
        // The trailing separator keeps base /data from matching the file /data2/x.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return filePath.startsWith(basePath);
    }

    @Override
    public synchronized void setUser(final String username) {
        // Same user: nothing is reloaded. A new user drops the cached path and the previous
        // user's data, once its pending changes are saved, and loads that user's file.
        if (currentUser != null && username != null && currentUser.equals(username)) {
            log.debug("User already set");
        } else {
            // Pending changes are saved before currentUser changes, while getDataStore still
            // points at the old file. A failed save is only logged, and those changes are then
            // discarded.
            if (dataChanged && !StringUtils.isEmpty(currentUser)) {
                try {
                    save();
                } catch (TimeTrackerException e) {
                    log.error("Save failed", e);
                }
            }
            this.currentUser = username;
            dataStore = null;
            root = null;
            dataChanged = false;
            // A null or empty user leaves an empty tree and loads nothing. Restore errors are only
            // logged, so the tree stays empty.
            if (!StringUtils.isEmpty(username)) {
                try {
                    restore();
                } catch (TimeTrackerException e) {
                    log.error("Restore failed", e);
                }
            }
        }
    }

    @Override
    public String getUser() {
        return this.currentUser;
    }
    
    /**
     * @param parentDir the parentDir to set
     */
    public void setParentDir(final String parentDir) {
        this.parentDir = parentDir;
    }

    /* (non-Javadoc)
     * @see de.drarotra.timetracker.data.TimeTrackerDAO#loadFromFile(java.io.File)
     */
    @Override
    public void loadFromFile(final File file) throws TimeTrackerException {
        XmlDAO.DateMatcher matcher = new DateMatcher();
        matcher.setTimeZone(TimeZone.getTimeZone("UTC"));
        Serializer serializer = new Persister(matcher);
        try {
            byte[] data = FileUtils.readFileToByteArray(file);

            // The false argument makes the read non-strict, so XML elements without a matching
            // field are skipped.
            root = serializer.read(Projects.class, new String(data, "UTF-8"), false);
            // An older version triggers migrateData, which reads the file passed in and rewrites
            // it as the user's store.
            if (root.version < VERSION) {
                migrateData(file);
            } else {
                this.root.version = VERSION;
                // Marks the data as changed, so the next save writes it to the current user's
                // store even when the file read was a different one.
                dataChanged = true;
                log.info("Restored from:" + getDataStore().getAbsolutePath());
            }
        } catch (Exception e) {
            log.warn("Could not close stream", e);
            throw new TimeTrackerException(e);
        }
    }

    /**
     * Rereads the file, stamps the current version, writes it to the user's store and then calls
     * restore, which loads that store through loadFromFile. Because the written version equals
     * VERSION, that second load does not migrate again.
     */
    private void migrateData(final File file) throws TimeTrackerException {
        log.info("migrate data");
        XmlDAO.DateMatcher matcher = new DateMatcher();
        Serializer serializer = new Persister(matcher);
        try {
            byte[] data = FileUtils.readFileToByteArray(file);

            this.root = serializer.read(Projects.class, new String(data, "UTF-8"), false);

            // The UTC zone is set only after the read, so it governs how the migrated data is
            // written.
            matcher.setTimeZone(TimeZone.getTimeZone("UTC"));
            Serializer writer = new Persister(matcher);
            root.version = VERSION;
            writer.write(root, getDataStore());
            restore();
        } catch (Exception e) {
            log.warn("Could not close stream", e);
            throw new TimeTrackerException(e);
        }
    }

    private void restore() throws TimeTrackerException {
        if (StringUtils.isEmpty(this.currentUser)) {
            throw new TimeTrackerException("No username was specified");
        }
        // A missing or unreadable store is not an error: the tree stays empty and the first save
        // creates the file.
        if (!getDataStore().canRead()) {
            log.info("DataStore does not exist:" + getDataStore().getAbsolutePath());
        } else {
            loadFromFile(getDataStore());
        }
    }

    private List<TimeTrackProject> getProjects() {
        // Lazily creates an empty root, so calls made before any load work on an empty tree.
        if (root == null) {
            root = new Projects();
            root.projects = new ArrayList<TimeTrackProject>();
        }
        return root.projects;
    }

    /**
     * Exports current data store.
     * @param f target file
     */
    @Override
    public void exportToFile(final File f) throws TimeTrackerException {
        // save runs first so that the copy reflects pending changes; it throws when no user is
        // set. If the store file does not exist, nothing is written to f.
        save();
        if (getDataStore().exists()) {
            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                input = new FileInputStream(getDataStore());
                output = new FileOutputStream(f);
                IOUtils.copy(input, output);
            } catch (IOException e) {
                throw new TimeTrackerException(e);
            } finally {
                // Both streams are closed whether the copy succeeded or not.
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }
    }

    /**
     * Date transformer.
     */
    public static class DateMatcher implements Matcher, Transform<Date> {
        /**
         * Date format. Expects UTC!
         */
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.ENGLISH);

        /**
         * Simple asks match for each type. Returning this only for Date sends every Date value
         * through read and write, while other types keep their default handling.
         */
        @SuppressWarnings("rawtypes")
        @Override
        public Transform match(final Class type) throws Exception {
            if (type == Date.class) {
                return this;
            } else {
                return null;
            }
        }

        @Override
        public Date read(final String value) throws Exception {
            // The pattern ends with a zone name, so values written by write carry their zone and
            // are parsed back with it.
            return df.parse(value);
        }

        @Override
        public String write(final Date value) throws Exception {
            return df.format(value);
        }

        /**
         * Sets timezone.
         * @param timezone timezone
         */
        public void setTimeZone(final TimeZone timezone) {
            // SimpleDateFormat keeps state between calls, so each save or load creates its own
            // DateMatcher and sets its zone before use.
            this.df.setTimeZone(timezone);
        }
    }

}
