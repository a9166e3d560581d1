package de.drarotra.timetracker.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Represents a project with its time entries and sub projects.
 * 
 */
@Root
public class TimeTrackProject implements Comparable<TimeTrackProject> {

	public TimeTrackProject() {
	}

	@Attribute
	private String id = UUID.randomUUID().toString();

	@Element(required = false)
	private String name;

	@Element(required = false)
	private String description;

	@Element(required = false)
	private String client;

	/**
	 * Id of the parent project. Null or empty for a top-level project.
	 */
	@Element(required = false)
	private String parentId;

	@ElementList(required = false)
	private List<TimeTrackProject> children = new ArrayList<TimeTrackProject>();

	@ElementList(required = false)
	private List<TimeTrackEntry> entries = new ArrayList<TimeTrackEntry>();

	/**
	 * Projects are active unless set otherwise.
	 */
	@Element(required = false)
	private boolean active = true;

	/**
	 * Default duration of a new entry in minutes. 0 means none.
	 */
	@Element(required = false)
	private int defaultDuration = 0;

	@Element(required = false)
	private Date lastChanged = new Date();

	@Element(required = false)
	private int version = 0;

	/**
	 * @return the internal ID of the project
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id an identifier for the project
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the client
	 */
	public String getClient() {
		return client;
	}

	/**
	 * @param client the client to set
	 */
	public void setClient(String client) {
		this.client = client;
	}

	/**
	 * @return the id of the parent project
	 */
	public String getParent() {
		return parentId;
	}

	/**
	 * @param parent the id of the parent project
	 */
	public void setParent(String parent) {
		this.parentId = parent;
	}

	/**
	 * @return the sub projects, the live list
	 */
	public List<TimeTrackProject> getChildren() {
		return children;
	}

	/**
	 * Needed to transfer the sub projects through SOAP.
	 * @param children the sub projects to set
	 */
	public void setChildren(List<TimeTrackProject> children) {
		this.children = children;
	}

	/**
	 * Adds a sub project. Its parent id is not changed.
	 */
	public void addChild(TimeTrackProject child) {
		children.add(child);
	}

	/**
	 * @return the time entries, the live list
	 */
	public List<TimeTrackEntry> getEntries() {
		return entries;
	}

	/**
	 * @param entries the entries to set
	 */
	public void setEntries(List<TimeTrackEntry> entries) {
		this.entries = entries;
	}

	/**
	 * Adds a time entry. Its project id is not changed.
	 */
	public void addEntry(TimeTrackEntry entry) {
		entries.add(entry);
	}

	/**
	 * @return the active flag
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active flag to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the default duration of a new entry in minutes, 0 for none
	 */
	public int getDefaultDuration() {
		return defaultDuration;
	}

	/**
	 * @param defaultDuration the default duration in minutes, 0 for none
	 */
	public void setDefaultDuration(int defaultDuration) {
		this.defaultDuration = defaultDuration;
	}

	/**
	 * @return the lastChanged
	 */
	public Date getLastChanged() {
		return lastChanged;
	}

	/**
	 * @param lastChanged the lastChanged to set
	 */
	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Copies this project to the target object. Version is not copied, like in
	 * TimeTrackEntry.copyTo: the update after a sync raises the target's own version.
	 * 
	 * @param o the target
	 * @param all <code>false</code> copies the values only and leaves the target's children and
	 *            entries as they are. <code>true</code> also gives the target copies of the
	 *            children (recursively) and a new list of the same entry objects.
	 */
	public void copyTo(TimeTrackProject o, boolean all) {
		o.setId(getId());
		o.setName(getName());
		o.setDescription(getDescription());
		o.setClient(getClient());
		o.setParent(getParent());
		o.setActive(isActive());
		o.setDefaultDuration(getDefaultDuration());
		o.setLastChanged(getLastChanged());
		if (all) {
			o.setChildren(new ArrayList<TimeTrackProject>());
			for (TimeTrackProject child : children) {
				TimeTrackProject copy = new TimeTrackProject();
				child.copyTo(copy, true);
				o.addChild(copy);
			}
			o.setEntries(new ArrayList<TimeTrackEntry>(entries));
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TimeTrackProject)) {
			return false;
		}

		if (this == other) {
			return true;
		}

		TimeTrackProject p = (TimeTrackProject) other;
		// Equality covers id, the values copyTo copies and version. lastChanged, children and
		// entries are not compared: the sync compares and copies them separately.
		return new EqualsBuilder().append(id, p.id)
				.append(name, p.name)
				.append(description, p.description)
				.append(client, p.client)
				.append(parentId, p.parentId)
				.append(active, p.active)
				.append(defaultDuration, p.defaultDuration)
				.append(version, p.version)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(id).append(name).append(description).append(client)
				.append(parentId).append(active).append(defaultDuration).append(version)
				.toHashCode();
	}

	/**
	 * Orders projects by name, ignoring case. A missing name comes first.
	 */
	@Override
	public int compareTo(TimeTrackProject o) {
		return StringUtils.defaultString(name).compareToIgnoreCase(StringUtils.defaultString(o.name));
	}

	/**
	 * @return the name, shown by list adapters (e.g. in spinner drop-downs)
	 */
	@Override
	public String toString() {
		return StringUtils.defaultString(name);
	}

}
