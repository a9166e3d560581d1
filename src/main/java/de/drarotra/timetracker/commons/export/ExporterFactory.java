package de.drarotra.timetracker.commons.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides access to the exporters
 * 
 */
public class ExporterFactory {

	private Map<String, IExporter> formatToExporter = new HashMap<String, IExporter>();
	private List<IExporter> exporters;

	/**
	 * Iterate over all exporters and fill the map of formats
	 */
	public void init() {
		Iterator<IExporter> it = exporters.iterator();
		while(it.hasNext()) {
			IExporter exporter = it.next();
			Iterator<String> formatIt = exporter.getFormats().iterator();
			while(formatIt.hasNext()) {
				formatToExporter.put(formatIt.next(), exporter);
			}
		}
	}
	
	public IExporter getExporter(String format) {
		// Returns null for an unknown format, or before init has run.
		return formatToExporter.get(format);
	}

	/**
	 * Access to the list of exporters
	 * 
	 * @return the list
	 */
	public List<IExporter> getExporters() {
		return exporters;
	}

	/**
	 * Set the list of exporters. init() must be called after setting the
	 * list.
	 * 
	 * @param exporters
	 */
	public void setExporters(List<IExporter> exporters) {
		this.exporters = exporters;
	}

	public List<String> getFormats() {
		List<String> formats = new ArrayList<String>();
		// The order follows the HashMap, not the exporter list.
		formats.addAll(formatToExporter.keySet());
		return formats;
	}
}
