/*
 * Contract for the CSV and XML exporters: each names its formats and writes a project tree or a
 * client list to a file.
 */
package de.drarotra.timetracker.commons.export;

import de.drarotra.timetracker.data.TimeTrackerException;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.File;
import java.util.List;

/**
 * Interface defining the behaviour of an exporter
 * 
 */
public interface IExporter {
	List<String> getFormats();
	void exportProjects(List<TimeTrackProject> projects, File exportFile) throws TimeTrackerException;
	void exportClients(List<Client> clients, File exportFile) throws TimeTrackerException;
}
