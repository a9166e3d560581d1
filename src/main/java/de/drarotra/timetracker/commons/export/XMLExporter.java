/*
 * Serializes a project tree or a client list to an XML file with the SimpleXML Persister, wrapping
 * the list in a root object and using XmlDAO's date matcher for date values.
 */
package de.drarotra.timetracker.commons.export;

import de.drarotra.timetracker.data.TimeTrackerException;
import de.drarotra.timetracker.data.XmlDAO;
import de.drarotra.timetracker.model.ProjectList;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Exporter that creates an XML export file using SimpleXML and the date
 * matcher of the XmlDAO.
 * 
 */
public class XMLExporter implements IExporter {

	public XMLExporter() {}
	
	@Override
	public void exportProjects(List<TimeTrackProject> projects,
			File exportFile) throws TimeTrackerException {
		
		// A new serializer per call keeps no state between exports; any exception from writing is
		// rethrown as TimeTrackerException with the cause attached.
		Serializer serializer = new Persister(new XmlDAO.DateMatcher());
		ProjectList list = new ProjectList(projects);
		try {
			serializer.write(list, exportFile);
		} catch (Exception e) {
			throw new TimeTrackerException("Failed to create XML file", e);
		}
	}

	@Override
	public void exportClients(List<Client> clients, File exportFile)
			throws TimeTrackerException {
		
		Serializer serializer = new Persister(new XmlDAO.DateMatcher());
		ClientList list = new ClientList(clients);
		try {
			serializer.write(list, exportFile);
		} catch (Exception e) {
			throw new TimeTrackerException("Failed to create XML file", e);
		}
	}

	@Override
	public List<String> getFormats() {
		List<String> formats = new ArrayList<String>();
		// ExporterFactory maps this name to the exporter, so getExporter("XML") returns it once
		// init has run.
		formats.add("XML");
		return formats;
	}

}
