package de.drarotra.timetracker.commons;

import de.drarotra.timetracker.TimeTrackerService;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Utility methods
 */
public class Utils {
	/**
	 * These shared DateFormat instances are not synchronized, so they are expected to be used from
	 * one thread at a time.
	 */
	protected static DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	protected static DateFormat dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * Finds a TimeTrackProject inside a list of TimeTrackProject and their
	 * children
	 * 
	 * @param projects
	 * @param projectId
	 * @return matching project or null
	 */
	public static TimeTrackProject findProjectInList(
			List<TimeTrackProject> projects, String projectId) {
		// Depth-first search: a project is checked before its children, and the first match wins.
		// Every project must have a non-null id.
		for (TimeTrackProject project : projects) {
			if (project.getId().equals(projectId)) {
				return project;
			}
			if (project.getChildren() != null && !project.getChildren().isEmpty()) {
				TimeTrackProject child = findProjectInList(project.getChildren(), projectId);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the current time stamp without seconds and milliseconds (so we
	 * get a duration in full minutes)
	 * 
	 * @return
	 */
	public static Date getTimeStampWithoutSeconds() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// For example, 10:42:37.512 becomes 10:42:00.000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Formats a Date or a String in SimpleXML format
	 * 
	 * @param object
	 * @return
	 */
	public static String formatDate(Object object) {
		// Returns "" for null, for other types and for an unparsable string. A non-empty String
		// must match "yyyy-MM-dd HH:mm:ss.SSS z".
		String result = "";
		if (object == null) {
			// nothing to do
		} else if (object instanceof Date) {
			result = format.format(object);
		} else if (object instanceof String) {
			result = (String) object;
			if (!StringUtils.isEmpty(result)) {
				SimpleDateFormat xml = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS z", Locale.ENGLISH);
				try {
					Date myDate = xml.parse(result);
					result = format.format(myDate);
				} catch (ParseException e) {
					e.printStackTrace();
					result = "";
				}
			}
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Formats a date. Input is a Date or a String in SimpleXML format
	 * 
	 * @param object
	 * @return
	 */
	public static String formatDay(Object object) {
		String result = "";
		if (object == null) {
			// nothing to do
		} else if (object instanceof Date) {
			// Same input rules as formatDate, but the output is only the day, in MEDIUM style.
			result = dateformat.format(object);
		} else if (object instanceof String) {
			result = (String) object;
			if (!StringUtils.isEmpty(result)) {
				SimpleDateFormat xml = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS z", Locale.ENGLISH);
				try {
					Date myDate = xml.parse(result);
					result = dateformat.format(myDate);
				} catch (ParseException e) {
					e.printStackTrace();
					result = "";
				}
			}
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Formats a duration. Input is a Long or a String containing the string
	 * value of a Long
	 * 
	 * @param object
	 *            duration in ms
	 * @return formatted duration in hours and minutes
	 */
	public static String formatDuration(Object duration) {
		String result = "";
		if (duration == null) {
			result = "";
		} else if (duration instanceof Long) {
			// There is no day token, so hours do not wrap. For example, 5400000 ms gives "01:30"
			// and 90000000 ms gives "25:00".
			result = DurationFormatUtils.formatDuration(
					(Long) duration, "HH:mm");
		} else if (duration instanceof String) {
			result = (String) duration;
			if (!StringUtils.isEmpty(result)) {
				// A non-numeric string throws NumberFormatException here.
				Long millis = Long.parseLong(result);
				result = DurationFormatUtils.formatDuration(millis, "HH:mm");
			}
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Rounds the time entry start down to the previous and the end up to the
	 * next 'minutes' block
	 * 
	 * @param entry
	 * @param minutes to round to
	 */
	public static void roundTimeEntry(TimeTrackEntry entry, int minutes) {
		// With 0 the entry is left unchanged, which also avoids a modulo by zero. Blocks count
		// from the full hour. For example, with 15, a start of 10:07 becomes 10:00 and an end of
		// 10:52 becomes 11:00.
		if (minutes != 0) {
			Calendar calendar = new GregorianCalendar();
			int unrounded = 0;
			int mod = 0;
			if (entry.getStart() != null) {
				calendar.setTime(entry.getStart());
				
				// round start to the previous block
				unrounded = calendar.get(Calendar.MINUTE);
				mod = unrounded % minutes;
				calendar.add(Calendar.MINUTE, -mod);
				// Truncating drops seconds and milliseconds after the minute shift.
				calendar = DateUtils.truncate(calendar, Calendar.MINUTE);
				entry.setStart(calendar.getTime());
			}
			
			if (entry.getEnd() != null) {
				calendar.setTime(entry.getEnd());

				// round end to the next minute block
				unrounded = calendar.get(Calendar.MINUTE);
				mod = unrounded % minutes;
				// An end already on a block boundary keeps its minute. Its seconds are dropped, so
				// 10:45:30 becomes 10:45.
				if (mod > 0) {
					calendar.add(Calendar.MINUTE, (minutes - mod));
				}
				entry.setEnd(DateUtils.truncate(calendar, Calendar.MINUTE).getTime());
			}
		}
	}

	/**
	 * Creates a snapshot copy of a project tree. The original list of projects
	 * may change while the copy remains unchanged. Variable references are not
	 * changed, so entries belonging to one project in the copy still belong to
	 * that project in the original as well
	 * 
	 * @param projectIds
	 * @param service
	 * @return project tree copy
	 */
	public static List<TimeTrackProject> createProjectTreeSnapshot(List<String> projectIds, TimeTrackerService service) {
		
		// retrieve all projects
		List<TimeTrackProject> original = new ArrayList<TimeTrackProject>();
		// Ids that have no project in the service are skipped.
		for (String id : projectIds) {
			TimeTrackProject project = service.getProject(id);
			if(project != null) {
				original.add(project);
			}
		}

		// create copies for all projects and relink them
		List<TimeTrackProject> snapshot = new ArrayList<TimeTrackProject>();
		// Ids of parents already copied inside correctParentRelation, so the loop below does not
		// copy them a second time.
		List<String> ignore = new ArrayList<String>();
		// The list order does not matter. If a parent comes first, the child finds its copy in the
		// snapshot. If a child comes first, the parent is copied on its behalf and then skipped
		// here.
		for (TimeTrackProject project : original) {
			// if the project has been handled, we continue
			if (ignore.contains(project.getId())) {
				continue;
			}

			// copy project values, but not children or entries
			TimeTrackProject copy = new TimeTrackProject();
			project.copyTo(copy, false);
			// entries are simply the same references
			copy.setEntries(project.getEntries());

			// place the copy in the parents children list
			if (StringUtils.isEmpty(copy.getParent())) {
				// don't have a parent, so we can just add it to the top-level
				snapshot.add(copy);
			} else {
				correctParentRelation(copy, snapshot, original, ignore);
			}
		}
		return snapshot;
	}

	/**
	 * Makes sure that the project hierarchy is complete by repairing missing 
	 * parent relations.
	 * 
	 * @param copy
	 * @param snapshot
	 * @param original project tree
	 * @param ignore list of already handled projects ids
	 */
	private static void correctParentRelation(TimeTrackProject copy, 
			List<TimeTrackProject> snapshot,
			List<TimeTrackProject> original, 
			List<String> ignore) {

		// find the original object with the correct parent relation
		TimeTrackProject parent = Utils.findProjectInList(original, copy.getParent());

		// A parent that is not among the requested ids counts as missing, so the child becomes
		// top-level.
		if(parent == null) {
			// project claims to have a parent but the parent is missing, so we correct the reference
			copy.setParent(null);
			snapshot.add(copy);
		} else {
			// find the copy of the project at the correct location
			TimeTrackProject newParent = Utils.findProjectInList(snapshot, copy.getParent());

			if (newParent != null) {
				// copy the relation into the snapshot
				newParent.addChild(copy);
			} else {
				// copy of the project is still missing in the snapshot,
				// so we copy its parent, too.
				TimeTrackProject parentCopy = new TimeTrackProject();
				parent.copyTo(parentCopy, false);
				if (original.contains(parent)) {
					// a requested parent keeps its entries, as the loop below would give them
					parentCopy.setEntries(parent.getEntries());
				}

				// copy the relation into the snapshot
				parentCopy.addChild(copy);

				// make sure we don't copy it again for a second child
				ignore.add(parent.getId());

				// The recursion climbs until it reaches an ancestor already in the snapshot, a
				// root, or a missing parent.
				if (StringUtils.isEmpty(parentCopy.getParent())) {
					// don't have a parent, so we can just add it to the top-level
					snapshot.add(parentCopy);
				} else {
					// ensure the parent has it's correct parent, too.
					correctParentRelation(parentCopy, snapshot, original, ignore);
				}
			}
		}
	}
}
