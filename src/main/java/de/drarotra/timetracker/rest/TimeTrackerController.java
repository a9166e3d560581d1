/*
 * Exposes the time tracker service over HTTP under /timetrackerService: each handler binds path
 * variables, request parameters or a request body and forwards them to TimeTrackerService. Every
 * handler except login and logout first stores its ticket parameter as a request-scoped attribute
 * through registerTicket, so code that runs later in the same request can read it from
 * RequestContextHolder. List results are wrapped in ProjectList or TimeEntryList. Write operations
 * return the literal body "OK". Login returns whatever string the service produces.
 */
package de.drarotra.timetracker.rest;

import de.drarotra.timetracker.TimeTrackerService;
import de.drarotra.timetracker.model.ProjectList;
import de.drarotra.timetracker.model.TimeEntryList;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Controller
@RequestMapping("/timetrackerService")
public class TimeTrackerController {

	/**
	 * Injected by Spring; every handler delegates its work to this service.
	 */
	@Autowired
	private TimeTrackerService service;

	/**
	 * Gets the projects.
	 *
	 * @return the projects
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/projects/{parentId}")
	public @ResponseBody ProjectList getProjects(@PathVariable String parentId, @RequestParam String ticket) {
		// Registers the ticket before the service call, so the attribute is already set while the
		// service runs.
		registerTicket(ticket);

		TimeTrackProject parent = null;
		// An empty id or the literal segments "null" and "all" leave parent as null, so
		// /projects/all ends up calling getProjects(null). Any other id is first resolved to a
		// project.
		if (StringUtils.isNotEmpty(parentId) && !parentId.equals("null") && !parentId.equals("all")) {
			parent = service.getProject(parentId);
		}

		List<TimeTrackProject> projects = service.getProjects(parent);

		// Wraps the list so the response body is one object rather than a bare list.
		ProjectList list = new ProjectList(projects);
		return list;
	}

	/**
	 * Gets the project.
	 * 
	 * @param projectId
	 * @return the project.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/project/{projectId}")
	public @ResponseBody TimeTrackProject getProject(@PathVariable String projectId, @RequestParam String ticket) {
		registerTicket(ticket);

		return service.getProject(projectId);
	}

	/**
	 * Takes no ticket and registers none. The string from service.login is sent back as the
	 * response body.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/login")
	public @ResponseBody String login(@RequestParam String username, @RequestParam String password) {

		String ticket = service.login(username, password);

		return ticket;
	}

	/**
	 * Reads the ticket from the path instead of a request parameter, and does not register it as a
	 * request attribute.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/logout/{ticket}")
	public @ResponseBody String logout(@PathVariable String ticket) {

		service.logout(ticket);

		return "OK";
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/create/project")
	public @ResponseBody String createProject(@RequestBody TimeTrackProject project, @RequestParam String ticket) {
		registerTicket(ticket);

		// The parent comes from the posted project itself, not from a separate parameter.
		service.createProject(project, project.getParent());

		return "OK";
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/update/project")
	public @ResponseBody String updateProject(@RequestBody TimeTrackProject project, @RequestParam String ticket) {
		registerTicket(ticket);

		service.updateProject(project);

		return "OK";
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/delete/project/{projectId}")
	public @ResponseBody String deleteProject(@PathVariable String projectId, @RequestParam String ticket) {
		registerTicket(ticket);

		service.deleteProject(projectId);

		return "OK";
	}

	/**
	 * Gets the time track entries.
	 *
	 * @return the time track entries
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/timeentries/{projectId}/{start}/{end}")
	public @ResponseBody TimeEntryList getTimeTrackEntries(@PathVariable String projectId, @PathVariable long start,
			@PathVariable long end, @RequestParam String ticket) {
		// start and end are bound as long path segments, so a non-numeric segment fails binding
		// before this method runs.
		registerTicket(ticket);

		List<TimeTrackEntry> entries = service.getTimeTrackEntries(projectId, start, end);

		TimeEntryList list = new TimeEntryList(entries);
		return list;
	}

	/**
	 * Gets the time track entry.
	 * 
	 * @param entryId
	 * @return the time track entry.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/timeentry/{entryId}")
	public @ResponseBody TimeTrackEntry getTimeTrackEntry(@PathVariable String entryId, @RequestParam String ticket) {
		registerTicket(ticket);

		return service.getTimeTrackEntry(entryId);
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/create/timeentry/{projectId}")
	public @ResponseBody String createTimeTrackEntry(@RequestBody TimeTrackEntry entry,
			@PathVariable String projectId, @RequestParam String ticket) {
		registerTicket(ticket);

		// The project is chosen by the path id, not by any field of the posted entry.
		service.createTimeTrackEntry(entry, projectId);
		return "OK";
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/update/timeentry")
	public @ResponseBody String updateTimeTrackEntry(@RequestBody TimeTrackEntry entry, @RequestParam String ticket) {
		registerTicket(ticket);

		// Only the posted entry is passed on, so the body alone must identify what to update.
		service.updateTimeTrackEntry(entry);
		return "OK";
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/delete/timeentry/{entryId}")
	public @ResponseBody String deleteTimeTrackEntry(@PathVariable String entryId, @RequestParam String ticket) {
		registerTicket(ticket);

		service.deleteTimeTrackEntry(entryId);
		return "OK";
	}

	private void registerTicket(String ticket) {
		// currentRequestAttributes throws IllegalStateException when no request is bound to the
		// thread. SCOPE_REQUEST ties the attribute to the current request only.
		RequestContextHolder.currentRequestAttributes().setAttribute("ticket", ticket, RequestAttributes.SCOPE_REQUEST);
	}

}
