package de.drarotra.timetracker.commons.sync;

import de.drarotra.timetracker.TimeTrackerService;
import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TTT data mergine engine.
 * 
 *
 */
public class SyncEngine {
    /**
     * Synchronization type.
     */
    private static enum SyncType {
        /**
         * Local.
         */
        LOCAL,
        /**
        * Remote.
        */
        REMOTE
    }

    /**
     * List of projects to delete.
     */
    private List<String> projectsToDelete = new ArrayList<String>();
    /**
     * List of entries to delete.
     */
    private List<String> entriesToDelete = new ArrayList<String>();
    /**
     * List of projects handled.
     */
    private List<String> projectsSeen = new ArrayList<String>();
    /**
     * List of entries handled.
     */
    private List<String> entriesSeen = new ArrayList<String>();
    /**
     * Flag for data synchronized.
     */
    private boolean changed = false;

    /**
     * Local service implementation.
     */
    private TimeTrackerService localImpl;
    /**
     * Remote service implementation.
     */
    private TimeTrackerService remoteImpl;
    /**
     * Journal.
     */
    private Journal journal;

    /**
     * Constructor.
     * @param localImpl local
     * @param remoteImpl remote
     * @param journal journal
     */
    public SyncEngine(
            final TimeTrackerService localImpl,
            final TimeTrackerService remoteImpl,
            final Journal journal) {
        this.localImpl = localImpl;
        this.remoteImpl = remoteImpl;
        this.journal = journal;
    }

    /**
     * Synchronizes the data.
     * @return <code>true</code> if data changed, otherwise <code>false</code>
     */
    public boolean synchronize() {
        // changed reports changes to the local side only: updates and creates made in the remote
        // pass, and deletions queued in the local pass.
        changed = false;
        projectsSeen.clear();
        entriesSeen.clear();
        projectsToDelete.clear();
        entriesToDelete.clear();

        List<TimeTrackProject> local = localImpl.getProjects(null);
        if (local == null) {
            local = new ArrayList<TimeTrackProject>();
        }
        List<TimeTrackProject> remote = remoteImpl.getProjects(null);
        if (remote == null) {
            remote = new ArrayList<TimeTrackProject>();
        }

        // no data yet, reset journal; an empty local side with journaled changes was emptied by the user
        if (remote.isEmpty() || (local.isEmpty() && journal.getEntries().isEmpty())) {
            journal.clear();
            journal.setLastSync(0l);
        }

        // walk local projects
        for (TimeTrackProject p : local) {
            // Local pass: missing items are created on the remote service or queued for local
            // deletion. Queued deletions run only after the whole walk.
            synchronizeProject(p, remote, remoteImpl, localImpl, SyncType.LOCAL);
        }
        for (String id : projectsToDelete) {
            localImpl.deleteProject(id);
        }
        for (String id : entriesToDelete) {
            localImpl.deleteTimeTrackEntry(id);
        }

        // Cleared so the local deletions are not repeated on the remote side.
        projectsToDelete.clear();
        entriesToDelete.clear();

        // walk remote projects
        for (TimeTrackProject p : remote) {
            // The remote pass walks the list fetched before the local pass. Projects in
            // projectsSeen are not updated again, and entries in entriesSeen are skipped.
            synchronizeProject(p, local, localImpl, remoteImpl, SyncType.REMOTE);
        }
        for (String id : projectsToDelete) {
            remoteImpl.deleteProject(id);
        }
        for (String id : entriesToDelete) {
            remoteImpl.deleteTimeTrackEntry(id);
        }
        // Taken after both passes; items changed after this time count as new in the next run.
        journal.setLastSync(new Date().getTime());
        return changed;
    }

    /**
     * Synchronizes one project.
     * @param project project to sync
     * @param projects orig data model, to find project to sync
     * @param service service to handle create/update
     * @param source filler for new model
     * @param type sync type
     */
    private void synchronizeProject(
            final TimeTrackProject project,
            final List<TimeTrackProject> projects,
            final TimeTrackerService service,
            final TimeTrackerService source,
            final SyncType type) {

        // try to find project in model
        TimeTrackProject compare = null;
        // The iterator flattens the whole tree, so a project matches by id at any depth.
        ProjectIterator it = new ProjectIterator(projects);
        while (it.hasNext()) {
            TimeTrackProject p = it.next();
            if (p.getId().equals(project.getId())) {
                compare = p;
                break;
            }
        }
        if (compare != null) {
            // yes, project exists
            if (!projectsSeen.contains(compare.getId())) {
                if (!compare.equals(project)) {
                     // The walked copy wins if the journal holds an EDIT for it or its version is
                     // higher. Otherwise it is neither updated nor marked seen, so the opposite
                     // pass can push the other copy.
                     if (journal.hasEntry(JournalEntry.Type.PROJECT, JournalEntry.Operation.EDIT, project.getId())
                             || project.getVersion() > compare.getVersion()) {
                        project.copyTo(compare, false);
                        service.updateProject(compare);
                        if (type == SyncType.REMOTE) {
                            changed = true;
                        }
                        projectsSeen.add(compare.getId());
                     }
                } else {
                    projectsSeen.add(compare.getId());
                }
            }

        } else {
            // no, missing project
            boolean create = false;
            // decide if we must copy project
            // 1. deleted?
            if (journal.hasEntry(JournalEntry.Type.PROJECT, JournalEntry.Operation.DELETE, project.getId())) {
                create = false;
            } else if (journal.hasEntry(JournalEntry.Type.PROJECT, JournalEntry.Operation.CREATE, project.getId())) {
                create = true;
            } else if (journal.getLastSync() != 0 && project.getLastChanged().after(new Date(journal.getLastSync()))) {
                create = true;
            } else if (journal.getLastSync() == 0l) {
                create = true;
            } 
            if (!create) {
                // deleted
                projectsToDelete.add(project.getId());
                projectsSeen.add(project.getId());
                if (type == SyncType.LOCAL) {
                    changed = true;
                }
                // Entries and children of a deleted project are not walked.
                return;
            } else {
                // create new project
                TimeTrackProject newProject = new TimeTrackProject();
                project.copyTo(newProject, false);
                String parentId = project.getParent();

                service.createProject(newProject, parentId);
                compare = newProject;
                if (type == SyncType.REMOTE) {
                    changed = true;
                }
                projectsSeen.add(newProject.getId());
                // will insert all entries later
            }

        }
        // sync entries
        for (TimeTrackEntry e : project.getEntries()) {
            synchronizeTimeEntry(e, compare, service, source, type);
        }
        if (project.getChildren() != null) {
            // sync children
            for (TimeTrackProject p : project.getChildren()) {
                // Children are looked up in the same flattened list, so a child matches by id
                // wherever it sits in the other tree.
                synchronizeProject(p, projects, service, source, type);
            }
        }
    }

    /**
     * Synchronizes one entry.
     * @param entry entry to sync
     * @param parent project
     * @param service service to handle create/update
     * @param source filler for new model
     * @param type sync type
     */
    private void synchronizeTimeEntry(
            final TimeTrackEntry entry,
            final TimeTrackProject parent,
            final TimeTrackerService service,
            final TimeTrackerService source,
            final SyncType type) {

        // skip entries already handled
        if (entriesSeen.contains(entry.getId())) {
            return;
        }
        // Entries match only within the matching project. An entry stored under another project
        // counts as missing here.
        for (TimeTrackEntry child : parent.getEntries()) {
            if (child.getId().equals(entry.getId())) {
                if (child.equals(entry)) {
                    // equal -> skip
                    entriesSeen.add(entry.getId());
                    return;
                }
                if (journal.hasEntry(JournalEntry.Type.TASK, JournalEntry.Operation.EDIT, child.getId())
                        || entry.getVersion() > child.getVersion()) {
                    entry.copyTo(child);
                    service.updateTimeTrackEntry(child);
                    if (type == SyncType.REMOTE) {
                        changed = true;
                    }
                    entriesSeen.add(entry.getId());
                    return;
                }
                // Neither edited nor newer: left as is and not marked seen.
                return;
            }
        }
        // not present
        boolean create = false;
        // 1. deleted?
        if (journal.hasEntry(JournalEntry.Type.TASK, JournalEntry.Operation.DELETE, entry.getId())) {
            create = false;
        } else if (journal.hasEntry(JournalEntry.Type.TASK, JournalEntry.Operation.CREATE, entry.getId())) {
            create = true;
        } else if (journal.getLastSync() != 0 && entry.getLastChanged().after(new Date(journal.getLastSync()))) {
            create = true;
        } else if (journal.getLastSync() == 0l) {
            create = true;
        } 
        if (create) {

            TimeTrackEntry newEntry = new TimeTrackEntry();
            entry.copyTo(newEntry);
            service.createTimeTrackEntry(newEntry, parent.getId());
            if (type == SyncType.REMOTE) {
                changed = true;
            }
            entriesSeen.add(newEntry.getId());
        } else {
            // deleted
            entriesToDelete.add(entry.getId());
            entriesSeen.add(entry.getId());
            if (type == SyncType.LOCAL) {
                changed = true;
            }
        }
    }
}
