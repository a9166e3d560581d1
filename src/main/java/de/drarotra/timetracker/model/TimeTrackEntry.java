package de.drarotra.timetracker.model;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents a single time entry.
 * 
 */
@Root
public class TimeTrackEntry {

	private static DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	public TimeTrackEntry() {
	}

	@Attribute
	private String id = UUID.randomUUID().toString();

	@Element
	private String projectId;

	@Element
	private Date start;

	@Element(required = false)
	private Date end;

	@Element
	private String description;

  @Element(required = false)
	private String comment;

  @Element(required = false)
	private String category;

  @Element(required = false)
  private Date lastChanged = new Date();

  /**
   * The duration cache in ms. Null or 0 means it is not yet computed.
   */
  @Element(required = false)
  private Long sum=new Long(0);

  @Element(required = false)
  private int version = 0;

  /**
	 * @return the internal ID of the entry
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id an identifier for the entry
	 */
	public void setId(String id) {
		this.id = id;
	}
  
  /**
   * @return the project
   */
  public String getProject() {
    return projectId;
  }

  /**
   * @param project the project to set
   */
  public void setProject(String project) {
    this.projectId = project;
  }

  /**
   * @return the start
   */
  public Date getStart() {
    return start;
  }

  /**
   * @param start the start to set
   */
  public void setStart(Date start) {
    this.start = start;
    // Clears the cached duration so getSum() recomputes it from the new start.
    this.sum=null;
  }

  /**
   * @return the end
   */
  public Date getEnd() {
    return end;
  }

  /**
   * @param end the end to set
   */
  public void setEnd(Date end) {
    this.end = end;
    // Clears the cached duration so getSum() recomputes it from the new end.
    this.sum=null;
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
   * @return the comment
   */
  public String getComment() {
    return comment;
  }

  /**
   * @param comment the comment to set
   */
  public void setComment(String comment) {
    this.comment = comment;
  }

   /**
   * @return the category
   */
  public String getCategory() {
    return category;
  }

  /**
   * @param category the category to set
   */
  public void setCategory(String category) {
    this.category = category;
  }

  @Override
  public boolean equals(Object other) {
		if (!(other instanceof TimeTrackEntry)) {
			return false;
		}

		if (this == other) {
			return true;
		}

		TimeTrackEntry tte = (TimeTrackEntry) other;
		// Equality covers id, texts, start, end and version. Project, lastChanged and sum are not
		// compared.
		EqualsBuilder builder = new EqualsBuilder().append(getId(), tte.getId())
    		.append(this.description, tte.description)
				.append(comment, tte.comment)
				.append(category, tte.category)
				.append(start, tte.start)
				.append(end, tte.end)
        .append(version,tte.version);
		return builder.isEquals();
  }

  @Override
  public int hashCode() {
    // Equal entries have equal ids.
    return getId() == null ? 0 : getId().hashCode();
  }

	@Override
	public String toString() {
  	StringBuffer buf = new StringBuffer();
  	buf.append(description);

  	if(start != null) {
    	buf.append(" (");
    	buf.append(format.format(start));

    	if (end != null) {
    		buf.append(" - ");
    		buf.append(format.format(end));
    	}
    
    	buf.append(")");
  	}

  	return buf.toString();
  }

  /**
   * Copies this time track entry to the target object.
   */
  public void copyTo(TimeTrackEntry o) {
    // Sum and version are not copied. Setting start and end clears the target's cached sum.
    o.setId(getId());
    o.setCategory(getCategory());
    o.setComment(getComment());
    o.setDescription(getDescription());
    o.setEnd(getEnd());
    o.setLastChanged(getLastChanged());
    o.setProject(getProject());
    o.setStart(getStart());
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

  /**
   * @return the sum of the duration. The value will be only updated when
   * the entry has start and end values. The duration will be kept in this
   * state and will not automatically updated
   */
  public long getSum() {
	// A running entry, with a start but no end, returns the time elapsed up to now and never
	// caches it.
	if (this.start!=null && this.end==null) {
		// check for run entry value
		return new Date().getTime()-this.start.getTime();
	}
	
    // The cache is recomputed only when it is null or 0. For example, 09:00 to 10:30 gives
    // 5,400,000 ms.
    if ((sum==null || sum==0L) && this.start!=null && this.end!=null) {
      sum = (end.getTime()-start.getTime());
    }
    
    // Without start and end nothing is computed, and a cleared cache counts as 0.
    return sum == null ? 0 : sum;
  }

  /**
   * An explicit value is kept until start or end changes. A value of 0 is recomputed on the next
   * read.
   */
  public void setSum(long sum) {
    this.sum=sum;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }
  

}
