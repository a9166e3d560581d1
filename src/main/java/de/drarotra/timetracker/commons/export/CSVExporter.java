/*
 * Writes projects or clients to a semicolon-separated file, one header row followed by one row per
 * entry or per date report. Project export walks the tree depth first, parents before their
 * children, and each entry row starts with the project's slash-joined path. The path is rebuilt
 * from parent ids by searching the list given to the public exportProjects, so that list is kept
 * in a field for the duration of the call.
 */
package de.drarotra.timetracker.commons.export;

import de.drarotra.timetracker.commons.Utils;
import de.drarotra.timetracker.data.TimeTrackerException;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Exporter that creates a semicolon-separated CSV file
 * 
 */
public class CSVExporter implements IExporter {

	private static final String SEPARATOR = ";";
	private List<TimeTrackProject> projects;

	@Override
	public void exportProjects(List<TimeTrackProject> projects, File exportFile)
			throws TimeTrackerException {
		// Must be set before any rows are written, since createProjectPath resolves parent ids
		// against it.
		this.projects = projects;
		try {
			// FileWriter uses the platform default encoding; the finally block closes the writer
			// even when a write fails, and an IOException from opening, writing or closing becomes
			// a TimeTrackerException.
			BufferedWriter writer = new BufferedWriter(new FileWriter(exportFile));
			try {
				writeProjectHeader(writer);
				exportProjects(projects, writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new TimeTrackerException(e);
		}
	}

	@Override
	public void exportClients(List<Client> clients, File exportFile) throws TimeTrackerException {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(exportFile));
			try {
				writeClientHeader(writer);
				exportClients(clients, writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new TimeTrackerException(e);
		}
	}

	private void writeProjectHeader(BufferedWriter writer) throws IOException {
		StringBuffer line = new StringBuffer();
		writeField(line, "Project");
		writeField(line, "Description");
		writeField(line, "Start");
		writeField(line, "End");
		writeField(line, "Sum");
		writeField(line, "Comment");
		writeField(line, "Category");
		writer.write(line.toString());
		writer.newLine();
	}

	private void writeClientHeader(BufferedWriter writer) throws IOException {
		StringBuffer line = new StringBuffer();
		writeField(line, "Client");
		writeField(line, "Date");
		writeField(line, "Sum");
		writeField(line, "Charge");
		writer.write(line.toString());
		writer.newLine();
	}

	private void exportProjects(List<TimeTrackProject> projects,
			BufferedWriter writer) throws IOException {
		// A parent's rows come before its children's, e.g. A, then A/B, then A/B/C.
		for (TimeTrackProject project : projects) {
			writeProject(project, writer);
			if (project.getChildren() != null && !project.getChildren().isEmpty()) {
				exportProjects(project.getChildren(), writer);
			}
		}
	}

	private void writeProject(TimeTrackProject project, BufferedWriter writer)
			throws IOException {
		// write a line per entry
		for (TimeTrackEntry entry : project.getEntries()) {
			StringBuffer line = new StringBuffer();
			createProjectPath(project, line, false);
			if (StringUtils.isNotEmpty(project.getDescription())) {
				line.append(" (");
				line.append(project.getDescription());
				line.append(")");
			}
			// writeField adds a separator after every value, so each row has seven fields ending in
			// ";", like the header.
			line.append(SEPARATOR);
            writeField(line, entry.getDescription());
            writeField(line, Utils.formatDate(entry.getStart()));
            writeField(line, Utils.formatDate(entry.getEnd()));
            writeField(line, Utils.formatDuration(entry.getSum()));
            writeField(line, entry.getComment());
            writeField(line, entry.getCategory());

			writer.write(line.toString());
			writer.newLine();
		}
	}

    /**
     * Recurses up to the root before appending, so ancestors come first and only ancestors get a
     * trailing slash; for B whose parent is A, A is appended as "A/", then "B", giving "A/B".
     */
    private void createProjectPath(TimeTrackProject project, StringBuffer line, boolean separator) {
        // create project path by reconstructing it from the list
        if (!StringUtils.isEmpty(project.getParent())) {
            createProjectPath(Utils.findProjectInList(projects, project.getParent()), line, true);
        }
        line.append(project.getName());
        if (separator) {
            line.append("/");
        }
    }

	private void exportClients(List<Client> clients, BufferedWriter writer) throws IOException {
		for (Client c : clients) {
			for (DateReport r : c.getDateReports()) {
				StringBuffer line = new StringBuffer();
				writeField(line, c.getName());
				writeField(line, Utils.formatDay(r.getDate()));
                writeField(line, Utils.formatDuration(r.getSum()));
				// Four fields per row, matching the client header; formatDay and formatDuration
				// yield an empty string for null.
				writeField(line, r.getCharge());

				writer.write(line.toString());
				writer.newLine();
			}
		}
	}

	@Override
	public List<String> getFormats() {
		List<String> formats = new ArrayList<String>();
		formats.add("CSV");
		return formats;
	}

	/**
	 * Null becomes an empty field, so the column count stays fixed.
	 */
	private void writeField(StringBuffer line, Object object) {
        if (object != null) {
		    line.append(object);
        } else {
            line.append("");
        }
		line.append(SEPARATOR);
	}

}
