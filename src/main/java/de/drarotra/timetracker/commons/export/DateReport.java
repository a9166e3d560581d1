package de.drarotra.timetracker.commons.export;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * SimpleXML model class for the time worked for a client on one day, used in exports
 * 
 */
@Root
public class DateReport {
	@Element private Date date;
	/**
	 * Duration in ms.
	 */
	@Element private long sum;
	@Element private float charge;

	/**
	 * Needed by SimpleXML to create instances when reading.
	 */
	public DateReport() {}

	public DateReport(Date date, long sum, float charge) {
		this.date = date;
		this.sum = sum;
		this.charge = charge;
	}

	public Date getDate() {
		return date;
	}
	public long getSum() {
		return sum;
	}
	public float getCharge() {
		return charge;
	}

}
