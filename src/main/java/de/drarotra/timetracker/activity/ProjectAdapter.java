package de.drarotra.timetracker.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter for displaying a project list.
 * 
 */
public class ProjectAdapter extends ArrayAdapter<TimeTrackProject> {
    /**
     * Selected project in adapter.
     */
    private TimeTrackProject mSelectedProject;

    /**
     * Resource id for the view object to use.
     */
    protected int mResource;

    /**
     * Create a new project adapter.
     * 
     * @param context a context
     * @param textViewResourceId resource id for the view
     * @param objects the project list
     */
    public ProjectAdapter(Context context, int textViewResourceId, List<TimeTrackProject> objects) {
        super(context, textViewResourceId, objects);
        mResource = textViewResourceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row, and fillItemView needs that row to be a
        // TextView.
        View view = super.getView(position, convertView, parent);

        TimeTrackProject p = getItem(position);
        if (p != null) {
            fillItemView(view, p);
        }
        return view;
    }

    /**
     * Toggle the selected entry in the adapter list.
     * 
     * @param position position of toggled entry
     */
    public void toggleItem(int position) {
        // This only records the selection, without notifying. Bolding shows on the next redraw.
        mSelectedProject = getItem(position);
    }

    /**
     * Fill the view for the given project in the adapter.
     * 
     * @param view view to manipulate
     * @param p the project to display
     */
    protected void fillItemView(View view, TimeTrackProject p) {
        TextView item = (TextView) view;

        StringBuffer buf = new StringBuffer();
        createProjectPath(p, buf);

        item.setText(buf.toString());

        // The typeface is reset in the else branch because recycled rows may still be bold.
        if (mSelectedProject != null && mSelectedProject.equals(p)) {
            item.setTypeface(null, Typeface.BOLD);
        } else {
            item.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Create a path representation for the given project.
     * 
     * @param project a project
     * @param buf a buffer to be filled by this method
     */
    protected void createProjectPath(TimeTrackProject project, StringBuffer buf) {
        // Recursion builds the path root first with "/" separators: Root, then Web, then Backend
        // gives "Root/Web/Backend". An empty or null parent marks a top-level project. Each
        // ancestor costs one service lookup per row drawn.
        if (!StringUtils.isEmpty(project.getParent())) {
            createProjectPath(ServiceManager.getInstance().getService()
                    .getProject(project.getParent()), buf);
            buf.append("/");
        }
        buf.append(project.getName());
    }
}
