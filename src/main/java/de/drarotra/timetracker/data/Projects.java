package de.drarotra.timetracker.data;

import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Top level project wrapper.
 */
@Root
public class Projects {

    /**
     * Project list.
     */
    @ElementList
    public List<TimeTrackProject> projects;

    /**
     * Version.
     */
    @Element(required = false)
    public int version = 0;
}
