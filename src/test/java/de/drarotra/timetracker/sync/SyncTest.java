/*
 * Runs the app under Robolectric against the sync web app from src/main/webapp, served by an
 * embedded Jetty on a loopback port, and checks that data flows both ways. The single test points
 * the data folder at a temporary directory, turns sync on through the preferences, and starts each
 * sync by pausing and resuming the main activity. A change listener on the connection service puts
 * each SYNC_DONE result into a queue that sync() waits on. After each step the server's file is
 * read to see what it stored. The server is then stopped and restarted on the same port to cover a
 * failed sync.
 */
package de.drarotra.timetracker.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app merges its data with the real sync server, started in an embedded Jetty.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Server server;
    /**
     * One entry per SYNC_DONE, true when the sync changed the app's data; the blocking queue lets
     * sync() wait with a timeout.
     */
    private final BlockingQueue<Boolean> syncs = new LinkedBlockingQueue<Boolean>();

    /**
     * With port 0 the system picks a free port, and the bound port is returned, so a later call
     * with that number restarts on the address already stored in the app's preferences.
     */
    private int startServer(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the web app use classes from the test classpath.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @After
    public void stopServer() throws Exception {
        // Runs even when the test fails, and stops whichever server was started last, including
        // the restarted one.
        server.stop();
    }

    /** Leaves and reopens the main screen, which starts a sync, and waits for its end. */
    private boolean sync(ActivityController<MainActivity> main) throws Exception {
        // Cleared so getTextOfLatestToast reflects only this sync.
        ShadowToast.reset();
        main.pause().resume();
        Boolean changed = null;
        // At most 300 polls of 50 ms, about 15 seconds; the main looper is idled between polls so
        // that callbacks posted by the sync can run.
        for (int i = 0; i < 300 && changed == null; i++) {
            changed = syncs.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("sync ended", changed);
        Thread.sleep(500); // the server's save thread
        // Runs work posted after the result, such as the toast, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return changed;
    }

    private static String put(String url, String xml) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/xml")
                .PUT(HttpRequest.BodyPublishers.ofString(xml)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void appAndServerMergeTheirData() throws Exception {
        File data = tmp.newFolder();
        System.setProperty("timetracker.data", data.getAbsolutePath());
        int port = startServer(0);
        // The assertions read this file to see what the server stored in the data folder.
        File serverFile = new File(data, "timetrack_android.xml");

        ActivityController<MainActivity> main = AppStart.launch();
        TimeTrackerConnectionService service = ServiceManager.getInstance().getService();
        service.registerChangeListener(new SyncResultListener() {
            @Override
            public void update(boolean changed, ChangeType type) {
                if (type == ChangeType.SYNC_DONE) {
                    syncs.add(changed);
                }
            }
        });
        // commit() writes synchronously, so the first sync already sees sync on, the password and
        // the server address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("syncActivatePref", true).putString("passwordPref", "secret")
                .putString("syncServerPref", "http://127.0.0.1:" + port).commit();

        // made in the app, sent to the server
        TimeTrackProject project = new TimeTrackProject();
        project.setName("Garden");
        service.createProject(project, null);
        TimeTrackEntry first = new TimeTrackEntry();
        first.setDescription("Digging");
        first.setStart(new Date(1000000L));
        first.setEnd(new Date(2000000L));
        // Relies on createProject having set the id on the project object.
        service.createTimeTrackEntry(first, project.getId());
        TimeTrackEntry second = new TimeTrackEntry();
        second.setDescription("Planting");
        second.setStart(new Date(3000000L));
        service.createTimeTrackEntry(second, project.getId());
        sync(main);
        String stored = new String(Files.readAllBytes(serverFile.toPath()), "UTF-8");
        assertTrue(stored, stored.contains("Garden") && stored.contains("Digging") && stored.contains("Planting"));

        // made on the server, pulled into the app
        String base = "http://127.0.0.1:" + port + "/timetrackerService/";
        // The ticket from login goes in the query of each direct PUT, and "OK" is the body the
        // test expects back from each create.
        String ticket = new RemoteTimeTrackerService("http://127.0.0.1:" + port).login("android", "secret");
        assertEquals("OK", put(base + "create/project?ticket=" + ticket,
                "<timeTrackProject id=\"srv\"><name>Kitchen</name></timeTrackProject>"));
        assertEquals("OK", put(base + "create/timeentry/srv?ticket=" + ticket,
                "<timeTrackEntry id=\"srv-e\"><projectId>srv</projectId><start>2024-01-01 10:00:00.000 UTC</start>"
                + "<description>Cooking</description></timeTrackEntry>"));
        // True is expected because the pull brought new server data into the app.
        assertTrue(sync(main));
        assertEquals("Kitchen", service.getProject("srv").getName());
        assertEquals("Cooking", service.getTimeTrackEntry("srv-e").getDescription());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_sync_done),
                ShadowToast.getTextOfLatestToast());

        // deleted in the app, deleted on the server
        service.deleteTimeTrackEntry(first.getId());
        sync(main);
        stored = new String(Files.readAllBytes(serverFile.toPath()), "UTF-8");
        assertFalse(stored, stored.contains("Digging"));
        assertTrue(stored, stored.contains("Planting"));

        // server down: the sync ends without a crash, and the next one works
        server.stop();
        TimeTrackEntry offline = new TimeTrackEntry();
        offline.setDescription("Weeding");
        offline.setStart(new Date(5000000L));
        service.createTimeTrackEntry(offline, project.getId());
        // The failed sync must still report SYNC_DONE, or sync() fails its assertNotNull, and it
        // must report no change.
        assertFalse(sync(main));
        startServer(port);
        sync(main);
        stored = new String(Files.readAllBytes(serverFile.toPath()), "UTF-8");
        assertTrue(stored, stored.contains("Weeding"));
    }
}
