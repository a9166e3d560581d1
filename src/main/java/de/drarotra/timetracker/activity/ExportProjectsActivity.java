/*
 * Exports selected projects with their time entries as CSV or XML and hands the file to an email
 * chooser. When the service is ready, refreshProjects flattens the project tree depth-first into
 * mProjects, which backs a multiple-choice list. Focusing the start or end field opens a date
 * picker that writes the chosen date using Utils.getDateFormat. The save action calls doExport,
 * which snapshots the checked projects, optionally limits their entries to the date range, writes
 * a temporary file and starts the chooser. On success the activity finishes with RESULT_OK; on
 * failure it stays open.
 */
package de.drarotra.timetracker.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.commons.export.CSVExporter;
import de.drarotra.timetracker.commons.export.IExporter;
import de.drarotra.timetracker.commons.export.XMLExporter;
import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExportProjectsActivity extends AbstractDrawerActivity {
    
    /**
     * These ids are passed to showDialog by the focus listeners and matched in onCreateDialog.
     */
    private static final int DATE_START_DIALOG_ID = 0;
    private static final int DATE_END_DIALOG_ID = 1;
    
    /**
     * Holds the flattened project tree. Its positions equal the list view positions, which
     * doExport relies on to turn checked rows into project ids.
     */
    private List<TimeTrackProject> mProjects;
    private ProjectAdapter mProjectAdapter;
    private TextView mStart;
    private TextView mEnd;
    private ListView mListView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_projects);
        setupActionBar();
        setupNavigation();
        
        mStart = (TextView) findViewById(R.id.exportStart);
        // The picker opens only when the field gains focus, so opening it again requires focus to
        // leave the field and return.
        mStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDialog(DATE_START_DIALOG_ID);
                }
            }
        });
        mEnd = (TextView) findViewById(R.id.exportEnd);
        mEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDialog(DATE_END_DIALOG_ID);
                }
            }
        });
        Spinner spinner = (Spinner) findViewById(R.id.spinnerFormat);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.export_project_formats, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        
        mProjects = new ArrayList<TimeTrackProject>();
        // A checkbox row layout combined with CHOICE_MODE_MULTIPLE makes the list view track the
        // checked positions itself.
        mProjectAdapter = new ProjectAdapter(this, android.R.layout.simple_list_item_multiple_choice, mProjects);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setEmptyView(findViewById(R.id.listEmpty));
        mListView.setAdapter(mProjectAdapter);
        mListView.setItemsCanFocus(false); // Allow list view to handle clicks.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }
    
    @Override
    public void ready() {
        // The project list is loaded only after the service is ready.
        refreshProjects();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the export entry in the shared drawer each time the screen resumes.
        selectItem(NAV_EXPORT);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and cancel are always reported as handled. Other items, including the drawer
        // toggle's home button, go to the base class.
        boolean result = true;
        switch(item.getItemId()) {
        case R.id.actionSave:
            boolean ok = false; // Indicate whether we were successful.
            try {
                // Do the export here.
                ok = doExport();
            } catch (Exception e) {
                // Any exception from doExport, such as a date that does not parse or an I/O error,
                // is shown as a toast with its message, and the activity stays open.
                Toast.makeText(getApplicationContext(), getString(R.string.error_generic, e.getMessage()), Toast.LENGTH_SHORT).show();
            }
            // ok stays false after an exception or an unknown format, so the activity remains open
            // for another try.
            if (ok) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            break;
        case R.id.actionCancel:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Make the actual export.
     * @return  Whether it was successful.
     * @throws Exception The error.
     */
    private boolean doExport() throws Exception {
        // get(i) returns false for positions missing from the sparse array, so unchecked rows are
        // skipped.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        List<String> projectIds = new ArrayList<String>();
        for (int i = 0; i < mListView.getCount(); i++) {
            if (checked.get(i)) {
                // Row i maps to adapter item i because both come from mProjects.
                projectIds.add(mProjectAdapter.getItem(i).getId());
            }
        }
        
        // Create snapshot of project tree containing only the selected projects.
        List<TimeTrackProject> selected = Utils.createProjectTreeSnapshot(projectIds, getService());
        
        // A value of zero means no bound. Entries are re-queried only when at least one bound is
        // set; otherwise the snapshot keeps the entries it was built with.
        long startTime = 0;
        long endTime = 0;
        if (StringUtils.isNotEmpty(mStart.getText().toString())) {
            // An unparsable start date throws ParseException, which reaches the toast in
            // onOptionsItemSelected.
            Date startDate = Utils.getDateFormat(this).parse(mStart.getText().toString());
            startTime = startDate.getTime();
        }
        if (StringUtils.isNotEmpty(mEnd.getText().toString())) {
            Date endDate = Utils.getDateFormat(this).parse(mEnd.getText().toString());
            // The calendar uses the date format's time zone, so the end-of-day time is computed in
            // the same zone the date was parsed in.
            Calendar calendar = new GregorianCalendar(Utils.getDateFormat(this).getTimeZone());
            calendar.setTime(endDate);
            // Moves the end to 23:59:59.000 of the chosen day so that day's entries are included.
            // For example, an end date of 10 March becomes 10 March 23:59:59.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = calendar.getTimeInMillis();
        }
        // Restrict the time entries of the selected projects to the chosen range.
        if (startTime != 0 || endTime != 0) {
            ProjectIterator it = new ProjectIterator(selected);
            while (it.hasNext()) {
                final TimeTrackProject p = it.next();
                // a parent that only completes the path of a checked child keeps no entries
                if (!projectIds.contains(p.getId())) {
                    continue;
                }
                // Entries are fetched from the service for the range and replace the ones held in
                // the snapshot project.
                List<TimeTrackEntry> entries = getService().getTimeTrackEntries(p.getId(), startTime, endTime);
                // Sort the entries newest first.
                Collections.sort(entries, new Utils.DateComparator(-1, Utils.DateComparator.SortField.START));
                p.setEntries(entries);
            }
        }

        // Do the actual export.
        String format = ((Spinner) findViewById(R.id.spinnerFormat)).getSelectedItem().toString();
        // The spinner label is compared without regard to case. Any label other than CSV or XML
        // makes doExport return false without writing a file.
        final IExporter ex;
        final String extension;
        if (format.equalsIgnoreCase("CSV")) {
            ex = new CSVExporter();
            extension = ".csv";
        } else if (format.equalsIgnoreCase("XML")) {
            ex = new XMLExporter();
            extension = ".xml";
        } else {
            return false;
        }
        File parent = getExternalCacheDir();
        // The file goes into the external cache directory with a generated name and the extension
        // of the chosen format.
        File exportFile = File.createTempFile("timetracker_export", extension, parent);
        ex.exportProjects(selected, exportFile);

        // Start sending an email with the attached export.
        sendEmail(exportFile);
        // The file is deleted only when the VM terminates, so it remains readable for the mail
        // app.
        exportFile.deleteOnExit();
        return true;
    }
    
    private void sendEmail(File exportFile) {
        String path = "file://" + exportFile.getAbsolutePath();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.export_email_body));
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.export_email_action)));
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both pickers open on today's date, whatever the fields already contain.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // An unknown id leaves the dialog null, and that null is returned.
        Dialog dialog = null;
        switch (id) {
        case DATE_START_DIALOG_ID:
            dialog = new DatePickerDialog(this, mStartDateSetListener, year, month, day);
            break;
        case DATE_END_DIALOG_ID:
            dialog = new DatePickerDialog(this, mEndDateSetListener, year, month, day);
            break;
        }

        return dialog;
    }
    
    private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, as Calendar.MONTH expects, so monthOfYear is
            // passed through unchanged. Only the date fields are replaced; the time of day stays
            // that of now.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            
            String date = Utils.getDateFormat(getApplicationContext()).format(c.getTime());
            mStart.setText(date);
        }
    };
    
    private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            
            String date = Utils.getDateFormat(getApplicationContext()).format(c.getTime());
            mEnd.setText(date);
        }
    };
    
    private void refreshProjects() {
        // Builds the list from the result of getProjects called with null; children are reached
        // through getChildren in addProject.
        List<TimeTrackProject> projects = getService().getProjects(null);
        // Clearing first keeps repeated ready() calls from duplicating rows.
        mProjects.clear();
        for (TimeTrackProject p : projects) {
            addProject(p);
        }
        // The adapter wraps mProjects directly, so it must be told about the in-place changes.
        mProjectAdapter.notifyDataSetChanged();
    }
    
    private void addProject(TimeTrackProject project) {
        // Each parent is added before its children, giving depth-first preorder. For example, A
        // with children B and C, where B has child D, yields A, B, D, C.
        mProjects.add(project);
        if (project.getChildren() != null) {
            for (TimeTrackProject p: project.getChildren()) {
                addProject(p);
            }
        }
    }

}
