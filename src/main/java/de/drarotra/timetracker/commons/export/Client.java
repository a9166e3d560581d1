/*
 * SimpleXML model for one client in an export: its name, its per-date reports and the total time
 * and charge. The no-argument constructor allows an empty instance filled through the setters, and
 * the full constructor stores the list reference as given.
 */
package de.drarotra.timetracker.commons.export;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * SimpleXML model class for a client used in exports
 * 
 */
@Root
public class Client {
	@Element private String name;
	/**
	 * CSVExporter writes one row per report and iterates this list directly, so a null list fails
	 * there.
	 */
	@ElementList private List<DateReport> dateReports;
	@Element private long totalSum;
	@Element private float totalCharge;
	
	public Client() {}
	
	public Client(String name, List<DateReport> dateReports, long totalSum, float totalCharge) {
		this.name = name;
		this.dateReports = dateReports;
		this.totalSum = totalSum;
		this.totalCharge = totalCharge;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<DateReport> getDateReports() {
		return dateReports;
	}
	public void setDateReports(List<DateReport> dateReports) {
		this.dateReports = dateReports;
	}
	public long getTotalSum() {
		return totalSum;
	}
	public void setTotalSum(long totalSum) {
		this.totalSum = totalSum;
	}
	public float getTotalCharge() {
		return totalCharge;
	}
	public void setTotalCharge(float totalCharge) {
		this.totalCharge = totalCharge;
	}

}
