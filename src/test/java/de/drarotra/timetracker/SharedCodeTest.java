/*
 * Checks the shared, platform-free code: per-user XML storage, date-range filtering in the
 * service, journal persistence, two-way sync, entry rounding, project-tree snapshots and the
 * exporters. Every test builds its own data in fresh temporary folders, so no test depends on
 * another. The helpers project and entry create unsaved model objects, and service wires a
 * TimeTrackerServiceImpl to an XmlDAO rooted in a given folder and logs in one user. Ids are read
 * only after an object has been stored or created, because parents and entries refer to them.
 */
package de.drarotra.timetracker;

import static org.junit.Assert.*;

import de.drarotra.timetracker.commons.Utils;
import de.drarotra.timetracker.commons.export.CSVExporter;
import de.drarotra.timetracker.commons.export.ExporterFactory;
import de.drarotra.timetracker.commons.export.IExporter;
import de.drarotra.timetracker.commons.export.XMLExporter;
import de.drarotra.timetracker.commons.sync.Journal;
import de.drarotra.timetracker.commons.sync.JournalEntry;
import de.drarotra.timetracker.commons.sync.SyncEngine;
import de.drarotra.timetracker.data.XmlDAO;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shared code's rules: storage, filtering, journal, sync, rounding, snapshots and export.
 */
public class SharedCodeTest {

    /**
     * JUnit makes new folders for each test and deletes them afterwards, so files written by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TimeTrackProject project(String name, String parent) {
        TimeTrackProject p = new TimeTrackProject();
        p.setName(name);
        p.setParent(parent);
        return p;
    }

    private static TimeTrackEntry entry(String description, Date start, Date end) {
        TimeTrackEntry e = new TimeTrackEntry();
        e.setDescription(description);
        e.setStart(start);
        e.setEnd(end);
        return e;
    }

    /**
     * The DAO gets its folder before login, and login is called with a null second argument. Every
     * later call then works on that user's data in that folder.
     */
    private TimeTrackerServiceImpl service(File dir, String user) {
        TimeTrackerServiceImpl s = new TimeTrackerServiceImpl();
        s.setDao(new XmlDAO(dir.getAbsolutePath()));
        s.login(user, null);
        return s;
    }

    @Test
    public void xmlDaoStoresDeletesAndReloadsPerUser() throws Exception {
        File dir = tmp.newFolder();
        XmlDAO dao = new XmlDAO(dir.getAbsolutePath());
        dao.setUser("alice");
        TimeTrackProject parent = project("Parent", null);
        dao.storeProject(parent);
        TimeTrackProject child = project("Child", parent.getId());
        dao.storeProject(child);
        TimeTrackProject gone = project("Gone", null);
        dao.storeProject(gone);
        TimeTrackEntry e = entry("Work", new Date(1000000L), new Date(2000000L));
        e.setProject(child.getId());
        dao.storeTimeEntry(e);
        TimeTrackEntry e2 = entry("Other", new Date(3000000L), null);
        e2.setProject(child.getId());
        dao.storeTimeEntry(e2);
        dao.deleteTimeEntry(e2.getId());
        dao.deleteProject(gone.getId());
        TimeTrackProject top = project("Top", ""); // an empty parent id is top level too
        dao.storeProject(top);
        dao.deleteProject(top.getId());
        dao.setUser("carol"); // no file yet: alice's projects are saved and stay hers
        assertTrue(new File(dir, "timetrack_alice.xml").exists());
        // Carol has no file, so switching to her gives an empty list, while alice's data has
        // already been written to disk.
        assertTrue(dao.getAllProjects().isEmpty());

        // A fresh DAO on the same folder has nothing in memory, so everything it returns must come
        // back from alice's file.
        XmlDAO reloaded = new XmlDAO(dir.getAbsolutePath());
        reloaded.setUser("alice");
        List<TimeTrackProject> all = reloaded.getAllProjects();
        // One root remains: Gone and Top were deleted and Child hangs under Parent, so Parent is
        // the only top-level project.
        assertEquals(1, all.size());
        assertEquals("Parent", all.get(0).getName());
        assertEquals("Child", all.get(0).getChildren().get(0).getName());
        assertEquals("Work", reloaded.getTimeEntry(e.getId()).getDescription());
        // The end date must survive the round trip exactly, to the millisecond.
        assertEquals(new Date(2000000L), reloaded.getTimeEntry(e.getId()).getEnd());
        assertNull(reloaded.getTimeEntry(e2.getId()));
        // a file of the older version is read from where it lies
        File old = tmp.newFile();
        // The older layout nests a projects element inside projects. loadFromFile reads whatever
        // file it is given, not only the current user's file.
        Files.write(old.toPath(), "<projects><projects><timeTrackProject id=\"o\"><name>Old</name></timeTrackProject></projects></projects>".getBytes("UTF-8"));
        reloaded.loadFromFile(old);
        assertEquals("Old", reloaded.getProject("o").getName());

        XmlDAO other = new XmlDAO(dir.getAbsolutePath());
        other.setUser("bob");
        assertTrue(other.getAllProjects().isEmpty());
        try {
            // A user name containing path segments must throw IllegalArgumentException before any
            // file is created outside the data folder.
            other.setUser("x/../../outside");
            fail("a user name outside the data folder is refused");
        } catch (IllegalArgumentException expected) {
            assertFalse(new File(dir.getParentFile(), "outside.xml").exists());
        }
    }

    @Test
    public void serviceFiltersEntriesByRange() throws Exception {
        // Bounds of 0 mean unbounded. From 3000 keeps middle (5000 to 6000) and running (7000, no
        // end), while early, which ends at 2000, drops out. The range 3000 to 6500 also drops
        // running, which starts at 7000.
        TimeTrackerServiceImpl s = service(tmp.newFolder(), "u");
        TimeTrackProject p = project("P", null);
        s.createProject(p, null);
        s.createTimeTrackEntry(entry("early", new Date(1000L), new Date(2000L)), p.getId());
        s.createTimeTrackEntry(entry("middle", new Date(5000L), new Date(6000L)), p.getId());
        s.createTimeTrackEntry(entry("running", new Date(7000L), null), p.getId());
        assertEquals(3, s.getTimeTrackEntries(p.getId(), 0, 0).size());
        List<TimeTrackEntry> from = s.getTimeTrackEntries(p.getId(), 3000L, 0);
        assertEquals(2, from.size());
        List<TimeTrackEntry> range = s.getTimeTrackEntries(p.getId(), 3000L, 6500L);
        assertEquals(1, range.size());
        assertEquals("middle", range.get(0).getDescription());
    }

    @Test
    public void journalSurvivesStoreAndRestore() throws Exception {
        File file = new File(tmp.getRoot(), "journal");
        // The journal is written to this path, and a second Journal built on the same path reads
        // the entries and the last-sync time back.
        Journal j = new Journal(file.getAbsolutePath());
        j.addEntry(new JournalEntry(JournalEntry.Type.PROJECT, JournalEntry.Operation.CREATE, "p1"));
        j.addEntry(new JournalEntry(JournalEntry.Type.TASK, JournalEntry.Operation.DELETE, "t1"));
        j.setLastSync(42L);
        j.store();

        Journal restored = new Journal(file.getAbsolutePath());
        assertEquals(42L, restored.getLastSync());
        assertEquals(2, restored.getEntries().size());
        assertTrue(restored.hasEntry(JournalEntry.Type.TASK, JournalEntry.Operation.DELETE, "t1"));
        assertTrue(restored.hasEntry(new JournalEntry(JournalEntry.Type.PROJECT, JournalEntry.Operation.CREATE, "p1")));
        // hasEntry must match type, operation and id together, so an EDIT for t1 is not found even
        // though a DELETE for t1 exists.
        assertFalse(restored.hasEntry(JournalEntry.Type.TASK, JournalEntry.Operation.EDIT, "t1"));
    }

    @Test
    public void syncEngineCreatesUpdatesAndDeletesByJournalAndVersion() throws Exception {
        TimeTrackerServiceImpl local = service(tmp.newFolder(), "u");
        TimeTrackerServiceImpl remote = service(tmp.newFolder(), "u");
        // A journal built without a file path; the same instance is passed to every sync below, so
        // its entries carry over from run to run.
        Journal journal = new Journal();

        TimeTrackProject p = project("Shared", null);
        local.createProject(p, null);
        TimeTrackEntry e = entry("first", new Date(1000L), new Date(2000L));
        local.createTimeTrackEntry(e, p.getId());
        TimeTrackProject r = project("Remote only", null);
        remote.createProject(r, null);

        // first sync: both sides get everything
        new SyncEngine(local, remote, journal).synchronize();
        // After the first run each side holds what only the other side had: Shared and its entry
        // on remote, Remote only on local.
        assertNotNull(remote.getProject(p.getId()));
        assertNotNull(remote.getTimeTrackEntry(e.getId()));
        assertNotNull(local.getProject(r.getId()));

        // the higher version wins
        TimeTrackProject edited = local.getProject(p.getId());
        edited.setName("Renamed");
        local.updateProject(edited);
        // updateProject must raise the version, because the next sync chooses the side with the
        // higher version.
        assertTrue(local.getProject(p.getId()).getVersion() > remote.getProject(p.getId()).getVersion());
        new SyncEngine(local, remote, journal).synchronize();
        assertEquals("Renamed", remote.getProject(p.getId()).getName());

        // a journal DELETE removes the entry on the other side
        local.deleteTimeTrackEntry(e.getId());
        // The local deletion is recorded as a TASK DELETE in the journal. After the sync the entry
        // is gone on remote, but its project stays.
        journal.addEntry(new JournalEntry(JournalEntry.Type.TASK, JournalEntry.Operation.DELETE, e.getId()));
        new SyncEngine(local, remote, journal).synchronize();
        assertNull(remote.getTimeTrackEntry(e.getId()));
        assertNotNull(remote.getProject(p.getId()));
    }

    @Test
    public void utilsRoundsEntriesAndSnapshotsTrees() throws Exception {
        // With a 15-minute step, the start 10:07:30 moves down to 10:00 and the end 10:52:10 moves
        // up to 11:00. The rounded span of 60 minutes covers the 44 minutes 40 seconds worked.
        TimeTrackEntry e = entry("x", new GregorianCalendar(2024, 0, 1, 10, 7, 30).getTime(),
                new GregorianCalendar(2024, 0, 1, 10, 52, 10).getTime());
        Utils.roundTimeEntry(e, 15);
        assertEquals(new GregorianCalendar(2024, 0, 1, 10, 0).getTime(), e.getStart());
        assertEquals(new GregorianCalendar(2024, 0, 1, 11, 0).getTime(), e.getEnd());

        TimeTrackerServiceImpl s = service(tmp.newFolder(), "u");
        TimeTrackProject parent = project("Parent", null);
        s.createProject(parent, null);
        TimeTrackProject child = project("Child", null);
        s.createProject(child, parent.getId());
        TimeTrackProject other = project("Other", null);
        s.createProject(other, null);
        s.createTimeTrackEntry(entry("p", new Date(0L), new Date(1000L)), parent.getId());
        // only the child is asked for: its parent comes along, the other project does not
        List<TimeTrackProject> snapshot = Utils.createProjectTreeSnapshot(Arrays.asList(child.getId(), parent.getId()), s);
        // Both ids are asked for, yet only one root comes back, because Child nests under Parent
        // and Other was not requested.
        assertEquals(1, snapshot.size());
        assertEquals(parent.getId(), snapshot.get(0).getId());
        // The snapshot holds copies: the root is a different object from the service's project,
        // and renaming it below leaves the stored name unchanged.
        assertNotSame(s.getProject(parent.getId()), snapshot.get(0));
        assertEquals(child.getId(), snapshot.get(0).getChildren().get(0).getId());
        assertEquals(1, snapshot.get(0).getEntries().size());
        snapshot.get(0).setName("changed");
        assertEquals("Parent", s.getProject(parent.getId()).getName());
    }

    @Test
    public void exporterFactoryHandsOutWorkingExporters() throws Exception {
        ExporterFactory factory = new ExporterFactory();
        factory.setExporters(Arrays.<IExporter>asList(new CSVExporter(), new XMLExporter()));
        // init runs after setExporters and before any lookup. Exporters are then found by the
        // names CSV and XML, and an unknown name such as PDF gives null.
        factory.init();
        assertNull(factory.getExporter("PDF"));

        TimeTrackProject parent = project("Parent", null);
        TimeTrackProject child = project("Child", parent.getId());
        // The tree is built in memory with addChild and addEntry, so the exporters read children
        // and entries from the objects alone, with no service involved.
        parent.addChild(child);
        TimeTrackEntry e = entry("Coding", new Date(0L), new Date(3600000L));
        e.setProject(child.getId());
        child.addEntry(e);
        List<TimeTrackProject> projects = Arrays.asList(parent);

        File csv = tmp.newFile("out.csv");
        factory.getExporter("CSV").exportProjects(projects, csv);
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // The file's text is passed as the assertion message, so a failure shows what was written.
        assertTrue(text, text.contains("Coding"));
        assertTrue(text, text.contains("Parent"));

        File xml = tmp.newFile("out.xml");
        factory.getExporter("XML").exportProjects(projects, xml);
        String xmlText = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(xmlText, xmlText.contains("Coding") && xmlText.contains("Child"));
    }
}
