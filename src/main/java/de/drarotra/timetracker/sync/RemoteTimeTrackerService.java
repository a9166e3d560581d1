/*
 * Implements the service interface as an HTTP client of the sync server's REST endpoints under
 * /timetrackerService. Each method sends one request through call(), which sends a form string or
 * a Simple XML body and returns the answer as text; read() turns that text back into model objects
 * with UTC dates. login keeps the returned ticket in mTicket, and calls with withTicket set append
 * it as a query parameter, so login has to come before the data methods. Non-200 answers and I/O
 * errors surface as IllegalStateException.
 */
package de.drarotra.timetracker.sync;

import de.drarotra.timetracker.TimeTrackerService;
import de.drarotra.timetracker.data.XmlDAO;
import de.drarotra.timetracker.model.ProjectList;
import de.drarotra.timetracker.model.TimeEntryList;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The sync server's TimeTrackerService, reached over the REST API of its TimeTrackerController.
 */
public class RemoteTimeTrackerService implements TimeTrackerService {
	private static final String ENCODING = "UTF-8";

	private String mBaseUrl;
	private String mTicket;

	/**
	 * @param serverUrl the server's address, e.g. http://host:port
	 */
	public RemoteTimeTrackerService(String serverUrl) {
		// Trailing slashes are stripped first, so a base ending in "/" or "//" gets no double
		// slash before /timetrackerService.
		mBaseUrl = serverUrl.replaceAll("/+$", "") + "/timetrackerService";
	}

	private Serializer createSerializer() {
		XmlDAO.DateMatcher matcher = new XmlDAO.DateMatcher();
		matcher.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new Persister(matcher);
	}

	private static String encode(String value) {
		try {
			// String.valueOf turns null into the text "null" instead of failing. "+" is replaced
			// by %20 because values also go into path segments, where a plus does not mean a
			// space.
			return URLEncoder.encode(String.valueOf(value), ENCODING).replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Calls the server and returns the answer's body; a String body is sent as a form, any other as XML.
	 */
	private String call(String method, String path, boolean withTicket, Object body) {
		try {
			// Before login mTicket is null, so the query carries ticket=null.
			String url = mBaseUrl + path + (withTicket ? "?ticket=" + encode(mTicket) : "");
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method);
			// A connect wait over 10 s or a read wait over 30 s raises an IOException, which ends
			// up as IllegalStateException below.
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			if (body != null) {
				con.setDoOutput(true);
				boolean form = body instanceof String;
				con.setRequestProperty("Content-Type", form ? "application/x-www-form-urlencoded" : "application/xml; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				if (form) {
					out.write(((String) body).getBytes(ENCODING));
				} else {
					createSerializer().write(body, out);
				}
				out.close();
			}
			// Any status other than 200, including 201 or 204, is treated as a failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(method + " " + path + ": HTTP " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			String result = IOUtils.toString(in, ENCODING);
			in.close();
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Sync server call failed: " + e.getMessage(), e);
		}
	}

	private <T> T read(Class<T> type, String xml) {
		// An empty or blank answer gives null instead of a parse error.
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			// Non-strict reading skips elements the model class does not know.
			return createSerializer().read(type, xml, false);
		} catch (Exception e) {
			throw new IllegalStateException("Invalid answer: " + e.getMessage(), e);
		}
	}

	@Override
	public String login(String username, String password) {
		mTicket = call("POST", "/login", false, "username=" + encode(username) + "&password=" + encode(password));
		return mTicket;
	}

	@Override
	public void logout(String ticket) {
		// The ticket goes in the path here, not in the query, and mTicket stays set afterwards.
		call("GET", "/logout/" + encode(ticket), false, null);
	}

	@Override
	public List<TimeTrackProject> getProjects(TimeTrackProject parent) {
		// A null parent, meaning the top-level projects, is sent as the path segment "all".
		String parentId = parent == null ? "all" : parent.getId();
		ProjectList list = read(ProjectList.class, call("GET", "/projects/" + encode(parentId), true, null));
		return list == null ? null : list.getProjects();
	}

	@Override
	public TimeTrackProject getProject(String id) {
		return read(TimeTrackProject.class, call("GET", "/project/" + encode(id), true, null));
	}

	@Override
	public void createProject(TimeTrackProject project, String parentId) {
		// The server takes the parent from the project itself.
		project.setParent(parentId);
		call("PUT", "/create/project", true, project);
	}

	@Override
	public void updateProject(TimeTrackProject project) {
		call("PUT", "/update/project", true, project);
	}

	@Override
	public void deleteProject(String id) {
		call("DELETE", "/delete/project/" + encode(id), true, null);
	}

	@Override
	public List<TimeTrackEntry> getTimeTrackEntries(String projectId, long from, long to) {
		TimeEntryList list = read(TimeEntryList.class,
				call("GET", "/timeentries/" + encode(projectId) + "/" + from + "/" + to, true, null));
		return list == null ? null : list.getEntries();
	}

	@Override
	public TimeTrackEntry getTimeTrackEntry(String id) {
		return read(TimeTrackEntry.class, call("GET", "/timeentry/" + encode(id), true, null));
	}

	@Override
	public void createTimeTrackEntry(TimeTrackEntry te, String projectId) {
		call("PUT", "/create/timeentry/" + encode(projectId), true, te);
	}

	@Override
	public void updateTimeTrackEntry(TimeTrackEntry te) {
		call("PUT", "/update/timeentry", true, te);
	}

	@Override
	public void deleteTimeTrackEntry(String id) {
		call("DELETE", "/delete/timeentry/" + encode(id), true, null);
	}

	@Override
	public void save() {
		// The server saves by itself; there is no endpoint for it.
	}
}
