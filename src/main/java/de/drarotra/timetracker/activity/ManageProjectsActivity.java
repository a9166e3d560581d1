/*
 * Shows every project of the hierarchy as a flat, depth-first list in a single-choice ListView and
 * opens ProjectEntryActivity to create or edit one. Deletion goes through the service after a
 * confirmation dialog. The list is rebuilt by refreshProjects, which runs from the ready callback
 * and after any OK result. refreshProjects clears and refills the mProjects list that the adapter
 * wraps. A long press on a row opens the edit/delete context menu. The options menu's new item
 * asks whether to create a top-level project or a child of the checked row, and it only asks when
 * a row is checked.
 */
package de.drarotra.timetracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for managing projects.
 * 
 */
public class ManageProjectsActivity extends AbstractDrawerActivity {
    /**
     * Intent action to create a new project.
     */
    public static final String ACTION_PROJECTENTRY_CREATE = "de.drarotra.timetracker.projectentry_create";

    /**
     * Intent action to edit a project.
     */
    public static final String ACTION_PROJECTENTRY_EDIT = "de.drarotra.timetracker.projectentry_edit";

    /**
     * Code used for creating projects.
     */
    private static final int CREATE_PROJECTENTRY_REQUEST = 2;

    /**
     * Code used for editing projects.
     */
    private static final int EDIT_PROJECTENTRY_REQUEST = 3;

    /**
     * Selected project pos.
     */
    private int mSelectedPos = -1;

    /**
     * List view to display projects.
     */
    private ListView mListView;

    /**
     * Adapter for managing the projects.
     */
    protected ProjectAdapter mProjectAdapter;

    /**
     * Cache for project hierarchy.
     */
    private List<TimeTrackProject> mProjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_projects);

        setupActionBar();
        setupNavigation();

        // mProjects is the same list object the adapter holds, so refreshProjects can clear and
        // refill it in place and then call notifyDataSetChanged. Assigning a new list to the field
        // later would leave the adapter showing the old one.
        mProjects = new ArrayList<TimeTrackProject>();
        mProjectAdapter =
                new ProjectAdapter(this, android.R.layout.simple_list_item_single_choice, mProjects);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setEmptyView(findViewById(R.id.listEmpty));
        mListView.setAdapter(mProjectAdapter);
        // Single choice mode is what gives getCheckedItemPosition a value, and both the
        // new-project option and deleteProject rely on it.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A long press on a row opens the menu inflated in onCreateContextMenu; the row's position
        // arrives in the item's AdapterContextMenuInfo.
        registerForContextMenu(mListView);
    }

    @Override
    public void ready() {
        // Projects are first loaded here rather than in onCreate; refreshProjects reads them
        // through getService().
        refreshProjects();
    }

    @Override
    protected void onResume() {
        super.onResume();
        selectItem(NAV_PROJECTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so an OK result from either create or edit reloads the
        // whole list, while a cancelled entry leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            refreshProjects();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_projects, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.project_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the long-pressed row, which need not be the row that is checked in the
        // list.
        final TimeTrackProject p = (TimeTrackProject) mListView.getItemAtPosition(info.position);

        switch (item.getItemId()) {
        case R.id.edit_projectentry:
            Intent intent = new Intent(getApplicationContext(), ProjectEntryActivity.class);
            intent.setAction(ACTION_PROJECTENTRY_EDIT);
            // Only the id is passed; ProjectEntryActivity looks the project up again in its own
            // ready callback.
            intent.putExtra("project", p.getId());
            startActivityForResult(intent, EDIT_PROJECTENTRY_REQUEST);
            break;
        case R.id.delete_projectentry:
            String projectName = p.getName();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so it closes only through OK, which deletes, or
            // Cancel, which does nothing.
            builder.setMessage(getString(R.string.question_delete_project, projectName))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteProject(p.getId());
                                }
                            })
                    .setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        default:
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.new_projectentry:
            // getCheckedItemPosition returns -1 when no row is checked, and in that case a
            // top-level project is created without asking.
            if (mListView.getCheckedItemPosition() >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.manageprojects_choose))
                        .setCancelable(true)
                        .setItems(R.array.manageprojects_choose_items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Choice index 0 creates a top-level project; any other
                                        // index creates a child of the checked row. The checked
                                        // position is read when the choice is made, not when the
                                        // dialog opened.
                                        if (item == 0) {
                                            createProject(null);
                                        } else {
                                            // Indexing mProjects by list position works because
                                            // mProjects is the adapter's backing list, in display
                                            // order.
                                            TimeTrackProject p =
                                                    mProjects.get(mListView
                                                            .getCheckedItemPosition());
                                            createProject(p.getId());
                                        }
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                createProject(null);
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Activate project creation.
     * 
     * @param parentId a parent project id (can be <code>null</code>)
     */
    private void createProject(String parentId) {
        Intent intent = new Intent(getApplicationContext(), ProjectEntryActivity.class);
        intent.setAction(ACTION_PROJECTENTRY_CREATE);
        // Without the extra, ProjectEntryActivity sets its parent to null and the project is
        // created at top level.
        if (parentId != null) {
            intent.putExtra("project", parentId);
        }
        startActivityForResult(intent, CREATE_PROJECTENTRY_REQUEST);
    }

    /**
     * Delete the given project.
     * 
     * @param projectId the project to delete
     */
    private void deleteProject(String projectId) {
        // The service delete runs first, then the checked row is unchecked so that no stale
        // position stays checked after the reload shifts the rows. mSelectedPos ends at -1.
        getService().deleteProject(projectId);
        mSelectedPos = mListView.getCheckedItemPosition();
        mListView.setItemChecked(mSelectedPos, false);
        mSelectedPos = -1;
        refreshProjects();
    }

    /**
     * Refresh the project hierarchy list.
     */
    private void refreshProjects() {
        // getProjects(null) returns the top-level projects, and each one is expanded with its
        // descendants. For example, roots A (children B, C) and D give the list A, B, C, D.
        mProjects.clear();
        List<TimeTrackProject> projects = getService().getProjects(null);
        for (TimeTrackProject p : projects) {
            addProject(p);
        }
        mProjectAdapter.notifyDataSetChanged();
    }

    /**
     * Add the given project sub tree to display.
     * 
     * @param project a project to display
     */
    private void addProject(TimeTrackProject project) {
        // A parent is added before its children, and a null children list is treated as a leaf.
        mProjects.add(project);
        if (project.getChildren() != null) {
            for (TimeTrackProject p : project.getChildren()) {
                addProject(p);
            }
        }
    }
}
