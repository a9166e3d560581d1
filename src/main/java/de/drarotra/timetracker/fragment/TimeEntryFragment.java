/*
 * Form that creates a new time-track entry or edits an existing one. setProject selects create
 * mode and setTimeEntry selects edit mode. ready then builds a fresh entry or loads and restores
 * the stored one, and starts a background task that gathers the project's distinct categories for
 * the category autocomplete. The date and time fields open pickers when they gain focus, seeded
 * from their current text. The chosen values are written back as formatted text, and times are
 * rounded through Utils. Saving reads only the field text, checks it, joins each date with its
 * time into the entry's start and end, and creates or updates the entry through the service.
 */
package de.drarotra.timetracker.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimeEntryFragment extends AbstractFragment {
    /**
     * Stays null until ready builds or restores an entry. A non-null value also stops ready from
     * reloading, and it enables Save.
     */
    private TimeTrackEntry mEntry;
    /**
     * Chooses createTimeTrackEntry with mProjectId on save when true, and updateTimeTrackEntry
     * when false. It is set to false only when an existing entry is found.
     */
    private boolean mCreate = true;
    private String mTimeEntryId;
    /**
     * When this is non-null, ready takes the create path even if an entry id is also set.
     */
    private String mProjectId;
    /**
     * Holds the category suggestions. GetCategoriesTask fills it once it finishes.
     */
    private ArrayAdapter<String> mCategoryAdapter;

    /**
     * These fields hold formatted text from Utils' date and time formats. save and the pickers
     * parse that text back with the same formats.
     */
    private TextView mStart;
    private TextView mEnd;
    private TextView mStartTime;
    private TextView mEndTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMenuId = R.menu.menu_save_cancel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeentry, container, false);

        mStart = view.findViewById(R.id.datePickerStart);
        mStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // args stays null when the field is empty or its text does not parse, and the
                    // picker is then shown without a preset.
                    Bundle args = null;
                    if (!Utils.isEmpty(mStart.getText())) {
                        try {
                            Date start = Utils.getDateFormat(getActivity()).parse(mStart.getText().toString());
                            Calendar c = Calendar.getInstance();
                            c.setTime(start);

                            args = new Bundle();
                            args.putInt("year", c.get(Calendar.YEAR));
                            // Calendar.MONTH counts from zero, as DatePicker's monthOfYear does,
                            // so January is passed as 0.
                            args.putInt("month", c.get(Calendar.MONTH));
                            args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
                        } catch (ParseException e) {
                        }
                    }

                    showDatePicker(mStartDateSetListener, args);
                }
            }
        });

        mEnd = view.findViewById(R.id.datePickerEnd);
        mEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Bundle args = null;
                    // A new entry, or one without an end, seeds an empty end picker from the start
                    // date. mEntry is read only when mCreate is false, and in that case restore
                    // has set it. If the end field already has text, that text is used instead.
                    // Otherwise no preset is given.
                    if ((mCreate || mEntry.getEnd() == null) && !Utils.isEmpty(mStart.getText())
                            && Utils.isEmpty(mEnd.getText())) {
                        try {
                            Date start = Utils.getDateFormat(getActivity()).parse(mStart.getText().toString());
                            Calendar c = Calendar.getInstance();
                            c.setTime(start);

                            args = new Bundle();
                            args.putInt("year", c.get(Calendar.YEAR));
                            args.putInt("month", c.get(Calendar.MONTH));
                            args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
                        } catch (ParseException e) {
                        }
                    } else if (!Utils.isEmpty(mEnd.getText())) {
                        try {
                            Date end = Utils.getDateFormat(getActivity()).parse(mEnd.getText().toString());
                            Calendar c = Calendar.getInstance();
                            c.setTime(end);

                            args = new Bundle();
                            args.putInt("year", c.get(Calendar.YEAR));
                            args.putInt("month", c.get(Calendar.MONTH));
                            args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
                        } catch (ParseException e) {
                        }
                    }

                    showDatePicker(mEndDateSetListener, args);
                }
            }
        });

        mStartTime = view.findViewById(R.id.timePickerStart);
        mStartTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Bundle args = null;
                    if (!Utils.isEmpty(mStartTime.getText())) {
                        try {
                            // Only hour and minute are taken from the parsed time. HOUR_OF_DAY
                            // runs from 0 to 23, so 2 PM is passed as 14.
                            Date start = Utils.getTimeFormat(getActivity()).parse(mStartTime.getText().toString());
                            args = new Bundle();
                            Calendar c = Calendar.getInstance();
                            c.setTime(start);
                            args.putInt("hour", c.get(Calendar.HOUR_OF_DAY));
                            args.putInt("minute", c.get(Calendar.MINUTE));
                        } catch (ParseException e) {
                        }
                    }
                    showTimePicker(mStartTimeSetListener, args);
                }
            }
        });

        mEndTime = view.findViewById(R.id.timePickerEnd);
        mEndTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Bundle args = null;
                    if (!Utils.isEmpty(mEndTime.getText())) {
                        try {
                            Date end = Utils.getTimeFormat(getActivity()).parse(mEndTime.getText().toString());
                            args = new Bundle();
                            Calendar c = Calendar.getInstance();
                            c.setTime(end);
                            args.putInt("hour", c.get(Calendar.HOUR_OF_DAY));
                            args.putInt("minute", c.get(Calendar.MINUTE));
                        } catch (ParseException e) {
                        }
                    }
                    showTimePicker(mEndTimeSetListener, args);
                }
            }
        });

        ImageView now = view.findViewById(R.id.buttonNow);
        now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the start date and start time with the current moment. The end fields are
                // left as they are.
                presetStart();
            }
        });

        mCategoryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line);

        AutoCompleteTextView cat = view.findViewById(R.id.editCategory);
        cat.setAdapter(mCategoryAdapter);

        return view;
    }

    @Override
    public void ready() {
        // Without an activity or a view there is nothing to fill, and a form that is already
        // filled (ready again after a stop) keeps the user's input, so nothing is loaded.
        if (getActivity() == null || getView() == null || mEntry != null) {
            return;
        }

        // Create mode: a blank entry is built, and categories come from the target project.
        if (mProjectId != null) {
            mCreate = true;
            mEntry = new TimeTrackEntry();

            GetCategoriesTask task = new GetCategoriesTask(mProjectId);
            task.execute();
        } else {
            // Edit mode: if no entry is found, a toast is shown and mEntry stays null. Save then
            // stays disabled, and a later ready call tries the lookup again.
            TimeTrackEntry e = ServiceManager.getInstance().getService().getTimeTrackEntry(mTimeEntryId);
            if (e != null) {
                mCreate = false;
                restore(e);

                GetCategoriesTask task = new GetCategoriesTask(e.getProject());
                task.execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_timeentry_notfound),
                        Toast.LENGTH_LONG).show();
            }
            // Save is a menu item: the menu is prepared again, with save enabled only for a found
            // entry.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem ok = menu.findItem(R.id.actionSave);
        if (ok != null) {
            // Save is enabled in create mode, or once an existing entry has been loaded.
            ok.setEnabled(mProjectId != null || mEntry != null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.timeentry_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSave:
                // A failed save breaks out and keeps the form open. A successful save falls
                // through into default and goes back.
                boolean ok = save();
                if (!ok) {
                    break;
                }
            default:
                getActivity().onBackPressed();
                break;
        }

        return true;
    }


    /**
     * Returns true only when the entry was passed to the service. Each failed check shows an alert
     * and returns false. The description is written to mEntry before later checks can fail, so a
     * rejected save can leave mEntry partly updated.
     */
    private boolean save() {
        TextView desc = getView().findViewById(R.id.editName);
        String description = desc.getText().toString();

        if (StringUtils.isEmpty(description)) {
            showAlert(R.string.warning_description_empty);
            return false;
        }

        mEntry.setDescription(description);

        if (StringUtils.isEmpty(mStart.getText().toString())) {
            showAlert(R.string.warning_startdate_empty);
            return false;
        }
        if (StringUtils.isEmpty(mStartTime.getText().toString())) {
            showAlert(R.string.warning_starttime_empty);
            return false;
        }
        TextView comment = getView().findViewById(R.id.editComment);
        mEntry.setComment(comment.getText().toString());

        TextView category = getView().findViewById(R.id.editCategory);
        mEntry.setCategory(category.getText().toString());

        try {
            Date start = Utils.getDateFormat(getActivity()).parse(mStart.getText().toString());

            Date startTime = Utils.getTimeFormat(getActivity()).parse(mStartTime.getText().toString());

            // The date comes from one calendar, and the hour and minute from the other. For
            // example, a date field for some day D and a time field of 09:30 give D at 09:30.
            Calendar cal = Calendar.getInstance();
            Calendar time = Calendar.getInstance();

            cal.setTime(start);
            time.setTime(startTime);

            cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

            mEntry.setStart(cal.getTime());

            // The end is optional. Once an end date is given, an end time is also required.
            if (StringUtils.isNotEmpty(mEnd.getText().toString())) {
                Date end = Utils.getDateFormat(getActivity()).parse(mEnd.getText().toString());

                if (StringUtils.isEmpty(mEndTime.getText().toString())) {
                    showAlert(R.string.warning_endtime_empty);

                    return false;
                }

                Date endTime = Utils.getTimeFormat(getActivity()).parse(mEndTime.getText().toString());

                cal.setTime(end);
                time.setTime(endTime);

                cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

                // The end must be strictly after the start. A start and end both at D 09:30 is
                // rejected.
                if (cal.getTime().after(mEntry.getStart())) {
                    mEntry.setEnd(cal.getTime());
                } else {
                    showAlert(R.string.warning_end_before_start);

                    return false;
                }
            } else {
                // A cleared end date removes the end.
                mEntry.setEnd(null);
            }
        } catch (ParseException ep) {
            // Any date or time text that does not parse aborts the save, and the parser's message
            // is shown.
            Toast.makeText(getActivity(), getString(R.string.error_generic, ep.getMessage()), Toast.LENGTH_SHORT).show();

            return false;
        }

        if (mCreate) {
            // Create mode hands over the target project id, while update mode relies on the entry
            // alone.
            ServiceManager.getInstance().getService().createTimeTrackEntry(mEntry, mProjectId);
        } else {
            ServiceManager.getInstance().getService().updateTimeTrackEntry(mEntry);
        }

        return true;
    }

    /**
     * Rounds through Utils.roundTimeEntry, except when the entry has an end and its project's
     * default duration is above zero. The start listener passes an entry with only a start, so the
     * start time is always rounded. The end listener passes an entry with an end, so the end is
     * left unrounded for projects with a default duration. The project is looked up by mProjectId
     * in create mode and by the entry's project in edit mode.
     */
    private void roundTimes(TimeTrackEntry entry) {
        if (entry.getEnd() != null) {
            TimeTrackProject p;
            if (mCreate) {
                p = ServiceManager.getInstance().getService().getProject(mProjectId);
            } else {
                p = ServiceManager.getInstance().getService().getProject(mEntry.getProject());
            }

            if (p.getDefaultDuration() > 0) {
                return;
            }
        }

        Utils.roundTimeEntry(entry, getActivity());
    }

    /**
     * The alert cannot be cancelled, so only its OK button closes it. The form stays as it is
     * underneath.
     */
    private void showAlert(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(messageId))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked OK button
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns without a view, which leaves mEntry null. Null text values are shown as empty
     * fields. A missing start or end leaves the matching date and time fields untouched.
     */
    private void restore(TimeTrackEntry e) {
        if (getView() == null) {
            return;
        }

        mEntry = e;

        TextView desc = getView().findViewById(R.id.editName);
        if (e.getDescription() != null) {
            desc.setText(e.getDescription());
        } else {
            desc.setText("");
        }

        if (e.getStart() != null) {
            mStart.setText(Utils.getDateFormat(getActivity()).format(e.getStart()));
            mStartTime.setText(Utils.getTimeFormat(getActivity()).format(e.getStart()));
        }
        if (e.getEnd() != null) {
            mEnd.setText(Utils.getDateFormat(getActivity()).format(e.getEnd()));
            mEndTime.setText(Utils.getTimeFormat(getActivity()).format(e.getEnd()));
        }

        TextView comment = getView().findViewById(R.id.editComment);
        if (mEntry.getComment() != null) {
            comment.setText(mEntry.getComment());
        } else {
            comment.setText("");
        }

        TextView category = getView().findViewById(R.id.editCategory);
        if (mEntry.getCategory() != null) {
            category.setText(mEntry.getCategory());
        } else {
            category.setText("");
        }
    }

    private void presetStart() {
        Date now = new Date();

        mStart.setText(Utils.getDateFormat(getActivity()).format(now));
        mStartTime.setText(Utils.getTimeFormat(getActivity()).format(now));
    }

    private DatePickerDialog.OnDateSetListener mStartDateSetListener
    = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The calendar starts at the current moment, and only its date parts are replaced. The
            // time of day is not shown because only the date format is applied.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String date = Utils.getDateFormat(getActivity()).format(c.getTime());

            mStart.setText(date);
        }
    };

    private DatePickerDialog.OnDateSetListener mEndDateSetListener
    = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String date = Utils.getDateFormat(getActivity()).format(c.getTime());

            mEnd.setText(date);
        }
    };

    /**
     * The chosen time is put on today's date in a temporary entry and rounded, and the rounded
     * start time is shown. In create mode, when the project has a default duration, the end time
     * is set from the chosen time as picked (not the rounded one) plus that many minutes, and the
     * end date is copied from the start date text. For example, picking 09:00 with a duration of
     * 60 gives an end time of 10:00.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();

            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);

            TimeTrackEntry entry = new TimeTrackEntry();
            entry.setStart(c.getTime());
            roundTimes(entry);

            String time = Utils.getTimeFormat(getActivity()).format(entry.getStart());

            mStartTime.setText(time);

            if (mCreate) {
                TimeTrackProject p = ServiceManager.getInstance().getService().getProject(mProjectId);
                if (p.getDefaultDuration() > 0) {
                    c.add(Calendar.MINUTE, p.getDefaultDuration());

                    time = Utils.getTimeFormat(getActivity()).format(c.getTime());

                    mEndTime.setText(time);
                    mEnd.setText(mStart.getText());
                }
            }
        }
    };

    /**
     * The end time is shown after roundTimes, which leaves it unrounded when the project has a
     * default duration.
     */
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();

            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);

            TimeTrackEntry entry = new TimeTrackEntry();
            entry.setEnd(c.getTime());
            roundTimes(entry);

            String time = Utils.getTimeFormat(getActivity()).format(entry.getEnd());

            mEndTime.setText(time);
        }
    };

    /**
     * Selects edit mode for the next ready call, unless a project id is also set.
     */
    public void setTimeEntry(String id) {
        mTimeEntryId = id;
    }

    /**
     * A non-null id selects create mode for this project.
     */
    public void setProject(String id) {
        mProjectId = id;
    }

    /**
     * Gathers category names from all entries of one project off the main thread, then replaces
     * the adapter's suggestions on the main thread.
     */
    private class GetCategoriesTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * In edit mode this holds the loaded entry's project, not the fragment's own mProjectId.
         */
        private String mProjectId;

        public GetCategoriesTask(String projectId) {
            mProjectId = projectId;
        }

        @Override
        protected List<String> doInBackground(Void... noargs) {
            TimeTrackProject p = ServiceManager.getInstance().getService().getProject(mProjectId);

            List<String> cats = new ArrayList<>();

            // A missing project or entry list gives an empty list, and onPostExecute then clears
            // the suggestions.
            if (p != null && p.getEntries() != null) {
                for (TimeTrackEntry e : p.getEntries()) {
                    // Null categories are skipped and repeated names are kept once, in the order
                    // they were first seen. For example, entries with A, B, A, null give A, B.
                    if (e.getCategory() != null && !cats.contains(e.getCategory())) {
                        cats.add(e.getCategory());
                    }
                }
            }

            return cats;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            mCategoryAdapter.clear();
            for (String c : result) {
                mCategoryAdapter.add(c);
            }
        }
    }
}
