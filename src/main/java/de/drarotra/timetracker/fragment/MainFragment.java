/*
 * Shows one project's time entries in a sortable list with a duration total, chosen through a
 * project spinner and optional year, month, day and category filter spinners. onCreateView wires
 * the adapters, filters and header click handlers, then restores the saved sort and filter
 * positions; ready() registers for service changes, loads the projects and reselects the saved
 * position. A project or filter selection calls showEntries, which rebuilds the category filter
 * when needed and starts an EntriesTask that queries, filters and sorts in the background before
 * onPostExecute refills the shared mEntries list. Selection, sort and filter state lives in
 * fields, is written to the default SharedPreferences in onPause and is read back on the next view
 * creation.
 */
package de.drarotra.timetracker.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.activity.AbstractDrawerActivity;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.activity.ProjectAdapter;
import de.drarotra.timetracker.activity.TimeEntryAdapter;
import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;
import de.drarotra.timetracker.sync.SyncResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Main view which shows an overview of project and time entries (if there are
 * any).
 * 
 */
public class MainFragment extends AbstractFragment implements SyncResultListener {

    public static final int EDIT_TIMEENTRY_REQUEST = 1;

    private Spinner mProjectSpinner;
    private Spinner mFilterDay;
    private Spinner mFilterMonth;
    private Spinner mFilterYear;
    private Spinner mFilterCat;
    private ListView mListView;
    private TimeEntryAdapter mEntryAdapter;
    private ProjectAdapter mProjectAdapter;
    private ArrayAdapter<String> mFilterCatAdapter;
    /**
     * Backing list of the project spinner adapter; refreshProjects clears and refills this same
     * instance so the adapter keeps seeing it.
     */
    private List<TimeTrackProject> mProjects;
    /**
     * Backing list of the entry adapter, created in the constructor so showEntries and
     * onPostExecute can clear it even before a view exists.
     */
    private List<TimeTrackEntry> mEntries;
    /**
     * Spinner index of the selected project, or -1 when nothing is selected; it is persisted under
     * the "selectedProjectId" preference key.
     */
    private int mSelectedPosition;
    /**
     * Id whose entries are shown; null means the list is cleared. showEntries compares the
     * incoming id with it before overwriting it, to decide whether the category filter must be
     * rebuilt.
     */
    private String mSelectedProjectId = null;

    /**
     * Header currently underlined to mark the sort column, so the mark can be removed when another
     * column is chosen.
     */
    private TextView mSortHeader;
    private SortType mSortType;
    /**
     * Sign passed to the comparators; sortByColumn flips it when the same column is chosen twice,
     * and it starts at -1.
     */
    private int mSortOrder = -1;

    private TextView mSummary;
    private TextView mSummaryLabel;

    public MainFragment() {
        mEntries = new ArrayList<TimeTrackEntry>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuId = R.menu.menu_main;
    }

    /**
     * Sets up the list view adapters and the list view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // The project adapter below wraps this list, so it must exist before the adapter is
        // created.
        mProjects = new ArrayList<TimeTrackProject>();

        mProjectSpinner = (Spinner)v.findViewById(R.id.spinner);
        mProjectAdapter = new ProjectAdapter(getContext(), android.R.layout.simple_spinner_item, mProjects);
        mProjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProjectSpinner.setAdapter(mProjectAdapter);

        final ProjectSelectedListener listen = new ProjectSelectedListener();
        mProjectSpinner.setOnItemSelectedListener(listen);

        // Must run before restoreState, which sets selections on the filter spinners created here.
        createFilter(v);

        // Shares mEntries with this fragment: EntriesTask results are copied into that list and
        // then announced through notifyDataSetChanged.
        mEntryAdapter = new TimeEntryAdapter(v.getContext(), R.layout.timeentry_item, mEntries);

        mListView = (ListView)v.findViewById(R.id.list);
        mListView.setAdapter(mEntryAdapter);
        mListView.setEmptyView(v.findViewById(R.id.listEmpty));
        // Long presses on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                // A tap only toggles the row's expanded state by entry id; the adapter redraws the
                // row on notifyDataSetChanged.
                TimeTrackEntry entry = (TimeTrackEntry)adapter.getItemAtPosition(position);
                if (entry != null) {
                    mEntryAdapter.toggleExpandedState(entry.getId());
                    mEntryAdapter.notifyDataSetChanged();
                }
            }
        });

        // set sorting
        TextView name = (TextView)v.findViewById(R.id.entryNameHeader);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView() is passed because the click parameter is the header itself, while
                // sortByColumn looks headers up in the whole fragment view.
                sortByColumn(SortType.NAME, true, getView());
            }
        });
        TextView start = (TextView)v.findViewById(R.id.entryStartHeader);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByColumn(SortType.START, true, getView());
            }
        });
        // The end column header is optional in the layout, so its listener is only attached when
        // the view exists.
        if (v.findViewById(R.id.entryEndHeader) != null) {
            TextView end = (TextView)v.findViewById(R.id.entryEndHeader);
            end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortByColumn(SortType.END, true, getView());
                }
            });
        }
        TextView sum = (TextView)v.findViewById(R.id.entrySumHeader);
        sum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByColumn(SortType.SUM, true, getView());
            }
        });

        mSummary = (TextView)v.findViewById(R.id.summary);
        mSummaryLabel = (TextView)v.findViewById(R.id.summaryLabel);

        // Runs last because it touches the filter spinners and the sort headers set up above.
        restoreState(v);

        return v;
    }

    /**
     * Register as project or time entry listener at the time tracking service.
     * Then, refresh the project view and select the project that was last
     * selected.
     */
    @Override
    public void ready() {
        // The fragment may already be detached when the service becomes ready, so nothing is
        // registered then.
        if (this.getActivity() != null) {
            ServiceManager.getInstance().getService().registerChangeListener(this);
            refreshProjects();
            // Reapplies the restored spinner position after the project list has been filled;
            // negative positions are ignored.
            selectProject(mSelectedPosition);
        }
    }

    /**
     * Update menu, action bar and initiate synchronization.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.app_name));
        selectItem(AbstractDrawerActivity.NAV_HOME);
        // The service can still be unbound at resume time, so synchronization is only started when
        // it exists.
        if (ServiceManager.getInstance().getService() != null) {
            ServiceManager.getInstance().getService().synchronize();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in ready(); the null check covers a service that was never
        // bound.
        if (ServiceManager.getInstance().getService() != null) {
            ServiceManager.getInstance().getService().unregisterChangeListener(this);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // State is saved before the fragment leaves the screen, so restoreState finds it on the
        // next onCreateView.
        saveState();
        super.onPause();
    }

    @Override
    public void update(final boolean changed, final SyncResultListener.ChangeType type) {
        // Unchanged results are dropped; the work is posted to the UI thread because it updates
        // views and adapters.
        if (changed && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type.equals(SyncResultListener.ChangeType.SYNC_DONE) && changed) {
                        Toast.makeText(getActivity(), getString(R.string.toast_sync_done), Toast.LENGTH_SHORT).show();
                    }

                    // update project or time entry view
                    if (type.equals(SyncResultListener.ChangeType.SYNC_DONE) || type.equals(SyncResultListener.ChangeType.PROJECT_CHANGE)) {
                        // A finished sync or project change reloads the projects, which also
                        // reloads the entries; a time change only reloads the entries of the
                        // current project.
                        refreshProjects();
                    } else if (type.equals(SyncResultListener.ChangeType.TIME_CHANGE)) {
                        showEntries(mSelectedProjectId);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_timeentry_new:
                // A new entry needs a target project, so without one the user only gets a warning.
                if (mSelectedProjectId == null) {
                    Toast.makeText(getActivity(), getString(R.string.warning_project_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // The project id is handed to the activity before navigating so the create
                    // screen knows where the entry belongs.
                    MainActivity main = (MainActivity)getActivity();
                    main.setSelectedProject(mSelectedProjectId);
                    main.navigateToAction(MainActivity.ACTION_TIMEENTRY_CREATE);
                }
                result = true;
                break;

            case R.id.action_timeentry_quick:
                createTimeEntryQuick();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows a dialog asking for a name and, on OK, creates an entry in the selected project that
     * starts now and has no end, so it appears as running.
     */
    private void createTimeEntryQuick() {
        // inflate dialog content
        LinearLayout parent = (LinearLayout)getView().findViewById(R.id.layout_main);
        // The layout is inflated against the main layout for its layout params but not attached,
        // since the dialog owns it.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_timeentry_quick, parent, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) leaves the two buttons as the only way to close the dialog.
        builder.setTitle(getString(R.string.timeentry_quick))
               .setView(view)
               .setCancelable(false)
               .setPositiveButton(getString(R.string.button_ok),
                       new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       EditText name = (EditText)view.findViewById(R.id.dialog_editNameQuick);
                       // An empty or missing name closes the dialog without creating anything.
                       if (name.getText() != null && name.getText().length() > 0) {
                           TimeTrackEntry entry = new TimeTrackEntry();
                           entry.setDescription(name.getText().toString());
                           entry.setStart(new Date());
                           ServiceManager.getInstance().getService().createTimeTrackEntry(entry, mSelectedProjectId);
                           // Reloads the list so the new running entry appears at once.
                           showEntries(mSelectedProjectId);
                       }
                   }
               })
               .setNegativeButton(getString(R.string.button_cancel),
                       new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {}
               });

        // show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        TimeTrackEntry e = mEntryAdapter.getItem(info.position);
        if (e.getEnd() == null) {
            MenuItem stop = menu.findItem(R.id.stop_timeentry);
            stop.setVisible(true);
        } else {
            MenuItem cont = menu.findItem(R.id.continue_timeentry);
            cont.setVisible(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The long-pressed row position comes from the adapter context menu info and indexes
        // mEntryAdapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        TimeTrackEntry e = mEntryAdapter.getItem(info.position);

        if (e == null) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.stop_timeentry:
                    // Stopping sets the end to now and then rounds the entry by the minutes in the
                    // "roundTimesPref" preference before saving it.
                    e.setEnd(new Date());

                    String minutesStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("roundTimesPref", "0");
                    int minutes = 0;
                    // A value that does not parse keeps minutes at 0; for example "15" passes 15
                    // to Utils.roundTimeEntry, while "abc" passes 0.
                    try {
                        minutes = Integer.parseInt(minutesStr);
                    } catch (Exception pe) {}

                    Utils.roundTimeEntry(e, minutes);
                    ServiceManager.getInstance().getService().updateTimeTrackEntry(e);
                    showEntries(mSelectedProjectId);
                    result = true;
                    break;

                case R.id.continue_timeentry:
                    // Continuing creates a new running entry with the old category, comment and
                    // description, in the original entry's project rather than the selected one.
                    TimeTrackEntry copy = new TimeTrackEntry();
                    copy.setCategory(e.getCategory());
                    copy.setComment(e.getComment());
                    copy.setDescription(e.getDescription());
                    copy.setStart(new Date());
                    ServiceManager.getInstance().getService().createTimeTrackEntry(copy, e.getProject());
                    showEntries(mSelectedProjectId);
                    result = true;
                    break;

                case R.id.edit_timeentry:
                    MainActivity main = (MainActivity)getActivity();
                    // The entry id is handed to the activity before navigating so the edit screen
                    // can load it.
                    main.setSelectedTimeEntry(e.getId());
                    main.navigateToAction(MainActivity.ACTION_TIMEENTRY_EDIT);
                    result = true;
                    break;

                case R.id.delete_timeentry:
                    // Deletes by id, then reloads the list so the row disappears.
                    ServiceManager.getInstance().getService().deleteTimeTrackEntry(e.getId());
                    showEntries(mSelectedProjectId);
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Reads the persisted spinner position, sort column, sort order and filter positions back into
     * the fields and views.
     */
    private void restoreState(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Defaults to -1 on first start, which selectProject ignores.
        mSelectedPosition = prefs.getInt("selectedProjectId", -1);

        // Defaults to START; a stored string matching no constant leaves mSortType as it was.
        String type = prefs.getString("sortType", SortType.START.toString());
        if (type.equals(SortType.NAME.toString())) {
            mSortType = SortType.NAME;
        } else if (type.equals(SortType.START.toString())) {
            mSortType = SortType.START;
        } else if (type.equals(SortType.END.toString())) {
            mSortType = SortType.END;
        } else if (type.equals(SortType.SUM.toString())) {
            mSortType = SortType.SUM;
        }
        // sortByColumn flips mSortOrder when the type is unchanged, which it is here, so the
        // stored order is read afterwards to overwrite that flip; for example -1 becomes 1 inside
        // the call and is then reset to the saved -1. Refresh is false because no entries are
        // loaded yet.
        sortByColumn(mSortType, false, v);
        mSortOrder = prefs.getInt("sortOrder", -1);

        // Positions are restored as indexes; -1 means nothing was saved and the spinner stays at
        // its prompt entry at index 0, which means no filter.
        int year = prefs.getInt("filterYear", -1);
        int month = prefs.getInt("filterMonth", -1);
        int day = prefs.getInt("filterDay", -1);
        if (year != -1) {
            mFilterYear.setSelection(year);
        }
        if (month != -1) {
            mFilterMonth.setSelection(month);
        }
        if (day != -1) {
            mFilterDay.setSelection(day);
        }
    }

    /**
     * Writes the state that restoreState reads back, under the same keys.
     */
    private void saveState() {
        // Persist UI state in the default shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();

        // selected project spinner position
        if (mSelectedPosition != -1) {
            editor.putInt("selectedProjectId", mSelectedPosition);
        }

        // sort type and order
        editor.putString("sortType", mSortType.toString());
        editor.putInt("sortOrder", mSortOrder);

        // filter selections
        if (mFilterYear.getSelectedItemPosition() != -1) {
            editor.putInt("filterYear", mFilterYear.getSelectedItemPosition());
        }
        if (mFilterMonth.getSelectedItemPosition() != -1) {
            editor.putInt("filterMonth", mFilterMonth.getSelectedItemPosition());
        }
        if (mFilterDay.getSelectedItemPosition() != -1) {
            editor.putInt("filterDay", mFilterDay.getSelectedItemPosition());
        }

        // Commit to storage
        editor.commit();
    }

    /**
     * Reloads all projects into the project spinner.
     * Then, refresh the time entries view.
     */
    public void refreshProjects() {
        // clear old data
        mProjects.clear();

        // collect projects by iterating over all projects
        List<TimeTrackProject> projects = ServiceManager.getInstance().getService().getProjects(null);
        // Every project the iterator yields is added in its order, and spinner positions follow
        // that order.
        ProjectIterator iter = new ProjectIterator(projects, true);
        while (iter.hasNext()) {
            mProjects.add(iter.next());
        }

        // update view
        mProjectAdapter.notifyDataSetChanged();
        // The activity rebuilds its options menu now that the project list has changed.
        getActivity().supportInvalidateOptionsMenu();

        // for project synchronizations, set new selected position based on previous selection
        if (mSelectedProjectId != null) {
            // The project is searched by id because positions can shift after a sync; if the
            // selected id moved from index 2 to 3 after a new project was inserted before it,
            // mSelectedPosition becomes 3.
            boolean ok = false;
            int pos = 0;

            for (TimeTrackProject p : mProjects) {
                if (!p.getId().equals(mSelectedProjectId)) {
                    pos++;
                } else {
                    ok = true;
                    if (pos != mSelectedPosition) {
                        mSelectedPosition = pos;
                    }
                    break;
                }
            }

            // If the previously selected project is gone, the spinner, the entries and the category
            // filter fall back to the first project, or the id to null when the list is empty.
            if (!ok) {
                if (!mProjects.isEmpty()) {
                    mSelectedPosition = 0;
                    selectProject(mSelectedPosition);
                    // Passing the first project's id also makes it the selected id, since
                    // showEntries stores it.
                    showEntries(mProjects.get(0).getId());
                } else {
                    mSelectedProjectId = null;
                }
            } else {
                selectProject(mSelectedPosition);
            }
        }
        // With a null id, for example on first start before any selection, this clears the list.
        showEntries(mSelectedProjectId);

        // set start up hint if no projects exist
        if (mProjects.isEmpty()) {
            TextView hint = (TextView)getView().findViewById(R.id.startupHint);
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.hint_firstStart);

            mSummary.setVisibility(View.GONE);
            mSummaryLabel.setVisibility(View.GONE);

            getView().findViewById(R.id.layout_main_header).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_main_entry_header).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.startupHint).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_main_header).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layout_main_entry_header).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, including the -1 default, leave the spinner untouched.
     */
    private void selectProject(int position) {
        if (position >= 0) {
            mProjectSpinner.setSelection(position);
        }
    }

    private void createFilter(final View view) {
        // header
        final ImageView filterSwitch = (ImageView)view.findViewById(R.id.buttonFilter);
        // The filter button only toggles the visibility of the date picker row; the filters apply
        // whether it is shown or not.
        filterSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout picker = (LinearLayout)view.findViewById(R.id.datePickerFilter);
                if (picker.getVisibility() == View.GONE) {
                    picker.setVisibility(View.VISIBLE);
                } else {
                    picker.setVisibility(View.GONE);
                }
            }
        });

        // add years to the filter
        mFilterYear = (Spinner)view.findViewById(R.id.spinnerYear);
        List<String> years = new ArrayList<String>();
        years.add("* " + getString(R.string.year_prompt) + " *");
        Calendar now = Calendar.getInstance();
        // Index 0 is the prompt meaning no year filter; indexes 1 to 11 hold the current year
        // minus 5 up to plus 5.
        for (int i = now.get(Calendar.YEAR) - 5; i <= now.get(Calendar.YEAR) + 5; i++) {
            years.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapterY = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, years);
        mFilterYear.setAdapter(adapterY);
        // Every change of this filter, as of the others below, reloads the entries of the selected
        // project.
        mFilterYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                showEntries(mSelectedProjectId);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                showEntries(mSelectedProjectId);
            }
        });

        // add months to the filter
        mFilterMonth = (Spinner)view.findViewById(R.id.spinnerMonth);
        List<String> months = new ArrayList<String>();
        months.add("* " + getString(R.string.month_prompt) + " *");
        // With the prompt at index 0, a month's index equals its number, for example index 3 is
        // month 3.
        for (int i = 1; i <= 12; i++) {
            months.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapterM = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, months);
        mFilterMonth.setAdapter(adapterM);
        mFilterMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                showEntries(mSelectedProjectId);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                showEntries(mSelectedProjectId);
            }
        });

        // add days to the filter
        mFilterDay = (Spinner)view.findViewById(R.id.spinnerDay);
        List<String> days = new ArrayList<String>();
        days.add("* " + getString(R.string.day_prompt) + " *");
        // Days 1 to 31 are offered for every month; a day beyond the month's length rolls over in
        // the lenient Calendar used by EntriesTask.
        for (int i = 1; i <= 31; i++) {
            days.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapterD = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, days);
        mFilterDay.setAdapter(adapterD);
        mFilterDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                showEntries(mSelectedProjectId);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                showEntries(mSelectedProjectId);
            }
        });

        // add categories to the filter
        mFilterCat = (Spinner)view.findViewById(R.id.spinnerCat);
        // The category spinner is optional in the layout; its adapter starts empty and is filled
        // by showEntries.
        if (mFilterCat != null) {
            mFilterCatAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item);
            mFilterCat.setAdapter(mFilterCatAdapter);
            mFilterCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    showEntries(mSelectedProjectId);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    showEntries(mSelectedProjectId);
                }
            });
        }
    }

    /**
     * Refresh the time entries view based on a newly registered listener.
     */
    public void refreshEntries() {
        // Waits for the service through the manager's ready callback before reloading the selected
        // project's entries.
        ServiceManager.getInstance().registerListener(new ServiceManager.ServiceReadyListener() {
            @Override
            public void ready() {
                showEntries(mSelectedProjectId);
            }
        });
    }

    /**
     * Update complete time entries view based on a newly selected project from the spinner.
     * 
     * @param projectId ID of the selected project
     */
    private void showEntries(String projectId) {
        // A null id empties the list; the adapter check covers calls before onCreateView has
        // created it.
        if (projectId == null) {
            mEntries.clear();
            if (mEntryAdapter != null) {
                mEntryAdapter.notifyDataSetChanged();
            }

        } else {
            // update category filter if project has changed or the view (and its filter) is new
            if (mFilterCat != null && (mSelectedProjectId == null || !mSelectedProjectId.equals(projectId) || mFilterCatAdapter.isEmpty())) {
                List<String> cats = new ArrayList<String>();
                cats.add("* " + getString(R.string.category_prompt) + " *");

                // Uses the same 0 to 0 range that EntriesTask passes when no date filter is set.
                List<TimeTrackEntry> all = ServiceManager.getInstance().getService().getTimeTrackEntries(projectId, 0L, 0L);
                for (TimeTrackEntry e : all) {
                    // Null categories are skipped and duplicates dropped, so each category appears
                    // once, in first-seen order after the prompt.
                    if (e.getCategory() != null && !cats.contains(e.getCategory())) {
                        cats.add(e.getCategory());
                    }
                }

                mFilterCatAdapter.clear();
                for (String s : cats) {
                    mFilterCatAdapter.add(s);
                }
            }

            mSelectedProjectId = projectId;
            // Each call starts a new task; whichever finishes replaces the list contents in
            // onPostExecute.
            new EntriesTask().execute(projectId);
        }
    }

    /**
     * Task to retrieve all time entries of a specific project with the set date filters and category,
     * and add them to the list view.
     */
    private class EntriesTask extends AsyncTask<String, Void, List<TimeTrackEntry>> {

        @Override
        protected List<TimeTrackEntry> doInBackground(String... params) {
            // find time entries by year, month or day specified within the date filter
            long start = 0;
            long end = 0;
            // clear() leaves unset fields at their epoch defaults, so the computed bounds fall at
            // midnight in the default time zone.
            Calendar calStart = Calendar.getInstance();
            calStart.clear();
            Calendar calEnd = Calendar.getInstance();
            calEnd.clear();
            boolean filter = false;
            boolean monthSet = false;
            int day = 0;
            // Index 0 is the prompt, so only a real year is parsed from the selected text.
            if (mFilterYear.getSelectedItemPosition() > 0) {
                int year = Integer.parseInt(mFilterYear.getSelectedItem().toString());
                calStart.set(Calendar.YEAR, year);
                calEnd.set(Calendar.YEAR, year);
                filter = true;
            }
            if (mFilterMonth.getSelectedItemPosition() > 0) {
                int month = Integer.parseInt(mFilterMonth.getSelectedItem().toString());
                // (-1) due to index offset
                month = month - 1;
                calStart.set(Calendar.MONTH, month);
                calEnd.set(Calendar.MONTH, month);
                filter = true;
                monthSet = true;
            } else {
                // reset month to January and December (borders to look for a
                // whole year)
                calStart.set(Calendar.MONTH, Calendar.JANUARY);
                calEnd.set(Calendar.MONTH, Calendar.DECEMBER);
            }
            if (mFilterDay.getSelectedItemPosition() > 0) {
                day = Integer.parseInt(mFilterDay.getSelectedItem().toString());
                calStart.set(Calendar.DATE, day);
                // The end is midnight of the following day; the lenient Calendar rolls DATE 32 of
                // March into April 1.
                calEnd.set(Calendar.DATE, day + 1);
                filter = true;
            } else {
                // reset day to 1st and last
                calStart.set(Calendar.DATE, 1);
                // With a month but no day the range runs to the first of the next month; December
                // (11) plus one rolls into January of the next year.
                if (monthSet) {
                    calEnd.set(Calendar.MONTH, calEnd.get(Calendar.MONTH) + 1);
                    calEnd.set(Calendar.DATE, 1);
                } else {
                    // getMaximum(DATE) is 31 for the Gregorian calendar. With no month filter, the
                    // end is therefore January 1 of the next year at midnight, after December 31.
                    calEnd.set(Calendar.DATE, calEnd.getMaximum(Calendar.DATE) + 1);
                }
            }

            // Without any date filter, start and end stay 0 and are passed to the service as they
            // are.
            if (filter) {
                start = calStart.getTimeInMillis();
                end = calEnd.getTimeInMillis();
            }

            List<TimeTrackEntry> entries;

            // year filter disabled: look for all entries within the last
            // +/-5 years, respecting other filter dates
            if (mFilterYear.getSelectedItemPosition() <= 0 && filter) {
                entries = new ArrayList<TimeTrackEntry>();
                Calendar now = Calendar.getInstance();
                for (int i = now.get(Calendar.YEAR) - 5; i <= now.get(Calendar.YEAR) + 5; i++) {
                    // The end keeps its distance in years to the start: an end that rolled over
                    // into January (after December) lies in the next year.
                    calEnd.add(Calendar.YEAR, i - calStart.get(Calendar.YEAR));
                    // Set after calEnd.add because the add uses the start's previous year: with a
                    // cleared start in 1970, a December month filter and an end in January 1971,
                    // the first pass moves the end to January of the current year minus 4 and the
                    // start to December of the current year minus 5.
                    calStart.set(Calendar.YEAR, i);
                    // Results of all 11 yearly ranges are appended into one list.
                    entries.addAll(ServiceManager.getInstance().getService().getTimeTrackEntries(params[0], calStart.getTimeInMillis(), calEnd.getTimeInMillis()));
                }
            } else {
                entries = ServiceManager.getInstance().getService().getTimeTrackEntries(params[0], start, end);
            }

            // A day without a month filter spans January to December above, so only entries that
            // start on that day of a month are kept.
            if (!monthSet && day > 0) {
                List<TimeTrackEntry> filtered = new ArrayList<TimeTrackEntry>();
                for (TimeTrackEntry e : entries) {
                    // calStart is reused here only to read each entry's day of month.
                    calStart.setTime(e.getStart());
                    if (calStart.get(Calendar.DATE) == day) {
                        filtered.add(e);
                    }
                }
                entries = filtered;
            }

            // category filter
            if (mFilterCat != null && mFilterCat.getSelectedItemPosition() > 0) {
                List<TimeTrackEntry> filtered = new ArrayList<TimeTrackEntry>();
                for (TimeTrackEntry e : entries) {
                    // The entry category must equal the selected spinner text; index 0 is the
                    // prompt and disables this filter.
                    if (e.getCategory() != null && e.getCategory().equals(mFilterCat.getSelectedItem())) {
                        filtered.add(e);
                    }
                }
                entries = filtered;
            }

            // Sorting uses the current column and order, so new data appears in the order the
            // headers show.
            if (!entries.isEmpty()) {
                sortEntries(entries);
            }

            return entries;
        }

        @Override
        protected void onPostExecute(List<TimeTrackEntry> entries) {
            // clear old data
            mEntries.clear();
            // The total is the sum of getSum over the entries shown, formatted by
            // Utils.formatDuration; an empty result hides the total and its label.
            if (!entries.isEmpty()) {
                long totalSum = 0;

                for (TimeTrackEntry e : entries) {
                    totalSum += e.getSum();
                    mEntries.add(e);
                }

                mSummary.setText(Utils.formatDuration(totalSum));
                mSummary.setVisibility(View.VISIBLE);
                mSummaryLabel.setVisibility(View.VISIBLE);
            } else {
                mSummary.setVisibility(View.GONE);
                mSummaryLabel.setVisibility(View.GONE);
            }
            // update view
            mEntryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when a project is selected: Refresh list of time entries.
     */
    private class ProjectSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The position is checked against the list because the spinner can report an index the
            // refilled list no longer has.
            if (pos < mProjects.size()) {
                mSelectedPosition = pos;
                TimeTrackProject p = mProjects.get(pos);
                showEntries(p.getId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // -1 makes saveState keep the previously stored position.
            mSelectedPosition = -1;
        }
    }

    private void sortByColumn(SortType type, boolean refresh, View view) {
        // A null type, as on first restore with an unknown stored value, changes nothing.
        if (type != null) {
            TextView sort = null;
            switch (type) {
                case NAME:
                    sort = (TextView)view.findViewById(R.id.entryNameHeader);
                    break;
                case SUM:
                    sort = (TextView)view.findViewById(R.id.entrySumHeader);
                    break;
                case START:
                    sort = (TextView)view.findViewById(R.id.entryStartHeader);
                    break;
                case END:
                    sort = (TextView)view.findViewById(R.id.entryEndHeader);
                    break;
            }
            // sort is null when the chosen header is missing from the layout, such as the optional
            // end header.
            if (sort != null) {
                // reverse sort order if a column is sorted which was already
                // sorted last time
                mSortOrder = (mSortType != null && mSortType == type) ? mSortOrder * (-1) : mSortOrder;
                mSortType = type;

                // mark new column header and clear old
                SpannableString content = new SpannableString(sort.getText());
                // The chosen header is underlined across its whole text.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                sort.setText(content);
                if (mSortHeader != null && !mSortHeader.equals(sort)) {
                    // Setting the plain string drops the underline span from the previously marked
                    // header.
                    mSortHeader.setText(mSortHeader.getText().toString());
                }
                mSortHeader = sort;

                // Only click handlers ask for a refresh; during restore the list is sorted later
                // by EntriesTask.
                if (refresh) {
                    sortEntries(mEntries);
                    mEntryAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sorts in place with the Utils comparator for the current column, passing mSortOrder as its
     * direction; mSortType must be set before this is called.
     */
    private void sortEntries(List<TimeTrackEntry> entries) {
        switch (mSortType) {
            case NAME:
                Collections.sort(entries, new Utils.NameComparator(mSortOrder));
                break;
            case SUM:
                Collections.sort(entries, new Utils.DurationComparator(mSortOrder));
                break;
            case START:
                Collections.sort(entries, new Utils.DateComparator(mSortOrder, Utils.DateComparator.SortField.START));
                break;
            case END:
                Collections.sort(entries, new Utils.DateComparator(mSortOrder, Utils.DateComparator.SortField.END));
                break;
        }
    }

    /**
     * The constant names are stored as the "sortType" preference and matched by restoreState.
     */
    private enum SortType {
        NAME, SUM, START, END;
    }
}
