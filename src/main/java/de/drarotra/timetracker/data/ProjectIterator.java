/*
 * Flattens a tree of projects into one list when it is built, then hands out that list's iterator.
 * Callers can reach every project at any depth with a plain hasNext/next loop. The default order
 * puts children before their parent. Passing inOrder as true puts each parent before its children.
 */
package de.drarotra.timetracker.data;

import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator for walking over project list.
 * 
 *
 */
public class ProjectIterator implements Iterator<TimeTrackProject> {

    /**
     * Snapshot taken at construction, so later changes to the tree are not seen; remove() deletes
     * only from this list, not from the tree.
     */
    private List<TimeTrackProject> flatProjectList = new ArrayList<TimeTrackProject>();
    private Iterator<TimeTrackProject> it;

    /**
     * Walks a single root project together with all of its descendants, children first.
     */
    public ProjectIterator(final TimeTrackProject project) {
        List<TimeTrackProject> projects = new ArrayList<TimeTrackProject>();
        projects.add(project);
        flatten(projects, flatProjectList, false);
        it = flatProjectList.iterator();
    }

    public ProjectIterator(final List<TimeTrackProject> projects) {
        flatten(projects, flatProjectList, false);
        it = flatProjectList.iterator();
    }

    public ProjectIterator(final List<TimeTrackProject> projects, final boolean inOrder) {
        flatten(projects, flatProjectList, inOrder);
        it = flatProjectList.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public TimeTrackProject next() {
        return it.next();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        it.remove();
    }

    /**
     * Depth-first recursion that appends to complete. For root A with children B and C, inOrder
     * gives A, B, C and otherwise B, C, A. A null or empty children list ends the recursion.
     */
    private void flatten(final List<TimeTrackProject> current, final List<TimeTrackProject> complete, final boolean inOrder) {
        Iterator<TimeTrackProject> it = current.iterator();
        while (it.hasNext()) {
            TimeTrackProject project = it.next();
            if (inOrder) {
                complete.add(project);
            }
            if (project.getChildren() != null && !project.getChildren().isEmpty()) {
                flatten(project.getChildren(), complete, inOrder);
            }
            if (!inOrder) {
                complete.add(project);
            }
        }
    }

}
