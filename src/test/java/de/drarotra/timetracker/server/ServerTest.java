/*
 * Runs the sync server's webapp in an embedded Jetty on a free loopback port and calls it over
 * HTTP. The server is started once for the class, with a system property pointing its data
 * directory at a temporary folder; the property is cleared again after the class. send builds raw
 * requests, rest adds the REST prefix and expects 200, and soap wraps a body in a SOAP 1.1
 * envelope and rejects faults. The REST test logs in for a ticket, creates, reads, filters,
 * updates and deletes projects and entries. It then waits for the user's file to show the final
 * state. The SOAP test runs the same calls with and without a header.
 */
package de.drarotra.timetracker.server;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sync server as the README starts it: src/main/webapp with its web.xml and Spring context in
 * Jetty on 127.0.0.1, called over HTTP.
 */
public class ServerTest {

    /**
     * The folder is created before start and removed after the class, so each run starts without
     * user files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts; the test later reads the saved user file from this folder.
        System.setProperty("timetracker.data", tmp.getRoot().getAbsolutePath());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port is only known after start, so
        // base is built afterwards.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up in the test's classpath first, so the webapp runs with the same
        // libraries as the test.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("timetracker.data");
    }

    private static HttpResponse<String> send(String method, String path, String body, String type) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // HttpRequest.method needs a body publisher even for calls without a body, so null becomes
        // noBody.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls the REST API and expects 200. */
    private static String rest(String method, String path, String xml) throws Exception {
        // The XML content type is only sent when there is a body; GET and DELETE go without one.
        HttpResponse<String> response = send(method, "/timetrackerService" + path, xml, xml == null ? null : "application/xml");
        // The message carries method, path and response body, so a failing call shows what the
        // server answered.
        assertEquals(method + " " + path + ": " + response.body(), 200, response.statusCode());
        return response.body();
    }

    private static String entry(String id, String start, String end, String description) {
        return "<timeTrackEntry id=\"" + id + "\"><projectId>p1</projectId><start>" + start + " UTC</start><end>" + end
                + " UTC</end><description>" + description + "</description></timeTrackEntry>";
    }

    @Test
    public void restApiKeepsProjectsAndEntriesInTheUsersFile() throws Exception {
        // Without a ticket the server answers 400.
        assertEquals(400, send("GET", "/timetrackerService/projects/all", null, null).statusCode());

        // the password goes in the body, not in a URL
        assertNotEquals(200, send("GET", "/timetrackerService/login/alice/secret", null, null).statusCode());
        String ticket = send("POST", "/timetrackerService/login", "username=alice&password=secret",
                "application/x-www-form-urlencoded").body();
        // 36 characters of hex digits and dashes fits the 8-4-4-4-12 layout of a UUID string.
        assertTrue(ticket, ticket.matches("[0-9a-f-]{36}"));
        String t = "?ticket=" + ticket;

        assertEquals("OK", rest("PUT", "/create/project" + t, "<timeTrackProject id=\"p1\"><name>Alpha</name></timeTrackProject>"));
        assertTrue(rest("GET", "/projects/all" + t, null).contains("<name>Alpha</name>"));
        assertEquals("OK", rest("PUT", "/create/project" + t,
                "<timeTrackProject id=\"c1\"><name>Child</name><parentId>p1</parentId></timeTrackProject>"));
        String parent = rest("GET", "/project/p1" + t, null);
        // (?s) lets .* span newlines, so the pattern only needs child c1 to appear inside p1's
        // children element.
        assertTrue(parent, parent.matches("(?s)<timeTrackProject id=\"p1\">.*<children[^>]*>\\s*<timeTrackProject id=\"c1\">.*"));
        assertTrue(rest("GET", "/projects/p1" + t, null).contains("<name>Child</name>"));

        rest("PUT", "/create/timeentry/p1" + t, entry("e1", "2024-01-01 10:00:00.000", "2024-01-01 11:00:00.000", "January"));
        rest("PUT", "/create/timeentry/p1" + t, entry("e2", "2024-03-01 10:00:00.000", "2024-03-01 12:00:00.000", "March"));
        // With 0 for both bounds, both entries come back.
        String all = rest("GET", "/timeentries/p1/0/0" + t, null);
        assertTrue(all, all.contains("January") && all.contains("March"));
        // From 2024-02-01 00:00 UTC on: the January entry is left out
        String fromFebruary = rest("GET", "/timeentries/p1/1706745600000/0" + t, null);
        assertTrue(fromFebruary, !fromFebruary.contains("January") && fromFebruary.contains("March"));
        assertTrue(rest("GET", "/timeentry/e1" + t, null).contains("<start>2024-01-01 10:00:00.000 UTC</start>"));

        rest("PUT", "/update/timeentry" + t, entry("e1", "2024-01-01 10:00:00.000", "2024-01-01 11:30:00.000", "Changed"));
        String changed = rest("GET", "/timeentry/e1" + t, null);
        // Version 1 after a single update shows the update raised the version by one.
        assertTrue(changed, changed.contains("<description>Changed</description>") && changed.contains("<version>1</version>"));
        rest("PUT", "/update/project" + t, "<timeTrackProject id=\"c1\"><name>Renamed</name><parentId>p1</parentId></timeTrackProject>");
        assertTrue(rest("GET", "/project/c1" + t, null).contains("<name>Renamed</name>"));

        rest("DELETE", "/delete/timeentry/e2" + t, null);
        assertFalse(rest("GET", "/timeentries/p1/0/0" + t, null).contains("March"));
        rest("DELETE", "/delete/project/c1" + t, null);
        assertFalse(rest("GET", "/projects/all" + t, null).contains("id=\"c1\""));

        // The save thread writes the changes to timetrack_alice.xml
        File file = new File(tmp.getRoot(), "timetrack_alice.xml");
        String saved = "";
        // Polls up to 50 times 100 ms, which is 5 s, until all three changes are written. Changed
        // must be present. March must be gone because e2 was deleted. Renamed must be gone because
        // c1 was deleted.
        for (int i = 0; i < 50 && !(saved.contains("Changed") && !saved.contains("March") && !saved.contains("Renamed")); i++) {
            Thread.sleep(100);
            saved = file.exists() ? Files.readString(file.toPath()) : "";
        }
        assertTrue(saved, saved.contains("<name>Alpha</name>") && saved.contains("Changed"));
        assertFalse(saved, saved.contains("March") || saved.contains("Renamed"));

        assertEquals("OK", rest("GET", "/logout/" + ticket, null));
    }

    /** Posts a SOAP 1.1 envelope to the CXF endpoint; the header carries the AuthenticationToken or nothing. */
    private static String soap(String header, String body) throws Exception {
        // SOAP 1.1 uses the text/xml content type; the t prefix puts the operation and header
        // elements in the service's namespace.
        HttpResponse<String> response = send("POST", "/soap/TimeTrackerService",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://timetracker.drarotra.de/\">"
                        + "<s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>", "text/xml");
        assertEquals(response.body(), 200, response.statusCode());
        // The status and the absence of a Fault element are both checked, so a fault returned with
        // status 200 still fails.
        assertFalse(response.body(), response.body().contains("Fault"));
        return response.body();
    }

    @Test
    public void soapEndpointAnswersWithAndWithoutTicketHeader() throws Exception {
        // Each call runs once with a header token that did not come from a login and once with an
        // empty header. The ids s0 and s1 keep the two rounds' projects apart.
        String[] headers = {"<t:AuthenticationToken>ticket-1</t:AuthenticationToken>", ""};
        for (int i = 0; i < headers.length; i++) {
            String login = soap(headers[i], "<t:login><t:arg0>carol</t:arg0><t:arg1>pw</t:arg1></t:login>");
            assertTrue(login, login.matches("(?s).*loginResponse.*>[0-9a-f-]{36}<.*"));
            soap(headers[i], "<t:createProject><t:arg0><id>s" + i + "</id><name>Soap" + i + "</name></t:arg0></t:createProject>");
            String projects = soap(headers[i], "<t:getProjects/>");
            assertTrue(projects, projects.contains("getProjectsResponse") && projects.contains("<name>Soap" + i + "</name>"));
        }
    }
}
