/*
 * Coordinates time entries and projects over a TimeTrackerDAO that must be injected through setDao
 * before any method but getProjects is called. Each create, update or delete first refreshes the
 * last-changed date of the affected project or parent and stores it, then stores or removes the
 * item itself, and finally calls save. save hands persistence to a background thread, so callers
 * return before the DAO has written anything. Lookups read straight from the DAO; entry lists are
 * filtered by time range here, in memory.
 */
package de.drarotra.timetracker;

import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.data.TimeTrackerDAO;
import de.drarotra.timetracker.data.TimeTrackerException;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements TimeTrackerService by delegating storage to the DAO field and adding timestamps,
 * version counters and save calls around it.
 */
public class TimeTrackerServiceImpl implements TimeTrackerService {
	
	private static Log log = LogFactory.getLog(TimeTrackerServiceImpl.class);
	
	protected TimeTrackerDAO dao;
	
	@Override
	public void createTimeTrackEntry(TimeTrackEntry te, String projectId) {
		log.debug("createTimeTrackEntry " + te.getId());
		
		// Get the project
		TimeTrackProject p = getProject(projectId);
		// An unknown project id is only logged: the entry is still stored, keeping whatever
		// project reference it already had.
		if( p != null ) {
			// The project exists.
			// Update the project's last modified date and the entry's project reference
			te.setProject(p.getId());
			
			p.setLastChanged(new Date());
			getDao().storeProject(p);
		} else {
			log.warn("Project " + projectId + " is unknown");
		}
		
		// Save the time entry
		te.setLastChanged(new Date());
		getDao().storeTimeEntry(te);
		save();
	}

	@Override
	public void updateTimeTrackEntry(TimeTrackEntry te) {
		log.debug("updateTimeTrackEntry " + te.getId());
		
		te.setLastChanged(new Date());
		// The version counter rises by one on each update, so a stored entry's version equals the
		// number of updates made through this method.
		te.setVersion(te.getVersion() + 1);
		
		// Get the project
		TimeTrackProject p = getProject(te.getProject());
		if( p != null ) {
			// Update the project's last modified date
			p.setLastChanged(new Date());
			getDao().storeProject(p);
		} else {
			log.warn("Project " + te.getProject() + " is unknown");
		}
		
		// Save the time entry
		getDao().storeTimeEntry(te);
		save();
	}

	@Override
	public void deleteTimeTrackEntry(String id) {
		log.debug("deleteTimeTrackEntry " + id);
		// The entry is looked up first so that its project can be touched before the entry is
		// gone.
		TimeTrackEntry e = getDao().getTimeEntry(id);
		if( e == null ) {
			log.warn("Entry " + id + " not found");
		} else {
			// Update the related project
			TimeTrackProject p = getProject(e.getProject());
			if( p != null ) {
				p.setLastChanged(new Date());
				getDao().storeProject(p);
			}
		
			// Finally delete the entry
			getDao().deleteTimeEntry(e.getId());
			save();
		}
	}

	@Override
	public void deleteProject(String id) {
		log.debug("deleteProject " + id);
		TimeTrackProject p = getProject(id);
		if( p == null ) {
			log.warn("Project " + id + " not found");
		} else {
			// If the project has a parent, update the modification date
			if( !StringUtils.isEmpty(p.getParent()) ) {
				TimeTrackProject parent = getProject(p.getParent());
				if( parent != null ) {
					parent.setLastChanged(new Date());
				}
			}
			
			// If the project has children, delete each of them
			if( p.getChildren() != null && !p.getChildren().isEmpty() ) {
				// The loop removes the first child until the list is empty, so it only ends if
				// each recursive deleteProject call shrinks this same children list; children are
				// deleted depth-first, before their parent.
				while(!p.getChildren().isEmpty()) {
					TimeTrackProject child = p.getChildren().get(0);
					deleteProject(child.getId());
				}
			}
			
			// Now delete the project
			getDao().deleteProject(p.getId());
			save();
		}
	}

	@Override
	public TimeTrackProject getProject(String id) {
		return getDao().getProject(id);
	}

	@Override
	public List<TimeTrackProject> getProjects(TimeTrackProject parent) {
		List<TimeTrackProject> result;
		
		// A missing DAO or a null list from it yields an empty list rather than null, but a
		// non-null parent returns its own children list as is.
		if( getDao() == null ) {
			result = new ArrayList<TimeTrackProject>();
		} else if( parent == null ) {
			result = getDao().getAllProjects();
			if( result == null ) {
				result = new ArrayList<TimeTrackProject>();
			}
		} else {
			result = parent.getChildren();
		}
		return result;
	}
	
	private List<TimeTrackEntry> getTimeTrackEntries(String projectId) {
		List<TimeTrackEntry> result = getDao().getAllTimeEntries(projectId);
		if( result == null ) {
			result = new ArrayList<TimeTrackEntry>();
		}
		return result;
	}

	@Override
	public List<TimeTrackEntry> getTimeTrackEntries(String projectId, long from, long to) {
		List<TimeTrackEntry> result = getTimeTrackEntries(projectId);
		// A bound of 0 disables that side of the filter. For example, from=1000 and to=0 keeps
		// entries starting at or after 1000 ms and applies no end check.
		if( from > 0 || to > 0 ) {
			// Filter...
			Date d1 = null;
			if( from != 0 ) {
				d1 = new Date(from);
			}
			Date d2 = null;
			if( to != 0 ) {
				d2 = new Date(to);
			}
			List<TimeTrackEntry> correctedResult = new ArrayList<TimeTrackEntry>();
			
			for( Iterator<TimeTrackEntry> iter = result.iterator(); iter.hasNext(); ) {
				boolean skip = false;
				TimeTrackEntry te = iter.next();
				
				if( d1 != null && te.getStart().before(d1) ) {
					// skip entry
					skip = true;
				}
				if( !skip && d2 != null ) {
					// An entry whose end is exactly at the upper bound is kept; only ends strictly
					// after it are dropped.
					if( te.getEnd() != null && te.getEnd().after(d2) ) {
						// skip entry
						skip = true;
					} else if( te.getEnd() == null ) {
						// The current time is used as end date
						if( new Date().after(d2) ) {
							skip = true;
						}
					}
				}
				
				if( !skip ) {
					correctedResult.add(te);
				}
			}
			
			return correctedResult;
		} else {
			// Return all time track entries
			return result;
		}
	}

	@Override
	public TimeTrackEntry getTimeTrackEntry(String id) {
		TimeTrackEntry result = null;
		
		// Searches the entry lists of the projects yielded by ProjectIterator instead of asking
		// the DAO by id; the labelled break stops at the first entry whose id matches.
		List<TimeTrackProject> projects = getDao().getAllProjects();
		ProjectIterator iter = new ProjectIterator(projects);
		loop:
		while( iter.hasNext() ) {
			TimeTrackProject p = iter.next();
			for( Iterator<TimeTrackEntry> iter2 = p.getEntries().iterator(); iter2.hasNext(); ) {
				TimeTrackEntry e = iter2.next();
				if( e.getId().equals(id) ) {
					result = e;
					break loop;
				}
			}
		}
		
		if( result == null ) {
			log.warn("Entry " + id + " not found");
		}
		
		return result;
	}

	@Override
	public void updateProject(TimeTrackProject project) {
		log.debug("updateProject " + project.getId());

		// Update the project's last modification date
		project.setLastChanged(new Date());
		// Like entries, a project's version goes up by one on each update.
		project.setVersion(project.getVersion() + 1);
		getDao().storeProject(project);
		save();
	}

	@Override
	public void createProject(TimeTrackProject project, String parentId) {
		log.debug("createProject " + project.getId());
	
		// Get the parent
		if( !StringUtils.isEmpty(parentId) ) {
			// Get the parent to set his last modification date
			TimeTrackProject parent = getProject(parentId);
			if( parent != null ) {
				project.setParent(parent.getId());
			
				// Update the parent's last modified date
				parent.setLastChanged(new Date());
				getDao().storeProject(parent);
			} else {
				log.warn("Project " + parentId + " is unknown");
			}
		}
		
		// Save the project
		getDao().storeProject(project);
		save();
	}

	@Override
	public void save() {
		// Launch in separate thread
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					getDao().save();
				} catch (TimeTrackerException e) {
					log.warn("Failed to save", e);
				}
			}
		}).start();
	}

	@Override
	public String login(String username, String password) {
		log.debug("login " + username);

		// The returned ticket is a fresh random UUID that is not kept here; only the user name is
		// handed to the DAO.
		String result = UUID.randomUUID().toString();
		
		getDao().setUser(username);
		
		return result;
	}

	@Override
	public void logout(String ticket) {
		// save runs asynchronously, so the DAO user may already be cleared when the background
		// save runs.
		save();
		getDao().setUser(null);
	}

	public void setDao(TimeTrackerDAO dao) {
		this.dao = dao;
	}

	public TimeTrackerDAO getDao() {
		return dao;
	}

}
