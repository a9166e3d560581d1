/*
 * Drives the project screens as a user would: it reaches the project list through the main
 * screen's drawer, creates projects in the entry form, edits and deletes them through the list's
 * context menu, and then checks the stored data file and the main screen's spinner. The helpers
 * share the list activity and its ListView through two fields, so the test sets both before any
 * helper runs. Each save either leaves the form open with a warning dialog or closes it and hands
 * its result to the list, which then shows the new rows.
 */
package de.drarotra.timetracker.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.*;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.*;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest extends Screens {

    /**
     * The list screen that every helper acts on; set once, right after the drawer opens it.
     */
    private ManageProjectsActivity projects;
    private ListView list;

    private ProjectEntryActivity form() {
        return Screens.<ProjectEntryActivity>next(projects).get();
    }

    /**
     * The cast to TextView also covers the edit and auto-complete fields of the form, since both
     * extend TextView.
     */
    private static TextView field(Activity form, int id) {
        return (TextView) form.findViewById(id);
    }

    /**
     * The texts come back in the order of the ids, so one list literal can be compared against
     * several fields at once.
     */
    private static List<String> fields(Activity form, int... ids) {
        List<String> texts = new ArrayList<String>();
        for (int id : ids) {
            texts.add(field(form, id).getText().toString());
        }
        return texts;
    }

    /** Saves the form; when it closes, the list gets its result as on returning to it. */
    private boolean save(ProjectEntryActivity form) {
        // Save is a menu item; whether the form finishes afterwards is what tells an accepted
        // input from a refused one.
        shadowOf(form).clickMenuItem(R.id.actionSave);
        if (form.isFinishing()) {
            // The form's own intent is passed as the request intent and the result carries no
            // data, so the list reacts only to the result code.
            shadowOf(projects).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
        }
        idle();
        // True means the form accepted the input and closed; false means a warning kept it open.
        return form.isFinishing();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Each row is built through the adapter with no view to recycle, so it needs no layout
        // pass; each row view is taken to be a single TextView.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** Long-presses the row and picks an item of the context menu. */
    private void contextMenu(int row, int item) {
        // Without a size the ListView creates no child views, and getChildAt would return null for
        // the row.
        list.layout(0, 0, 720, 1000);
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        // The context menu shows up as the latest alert dialog; item 0 edits and item 1 deletes,
        // as the steps below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * A choice of -1 means no row is checked, so no chooser dialog is expected; 1 makes a child of
     * the checked row and 0 a top-level project.
     */
    private void newProject(int choice) {
        shadowOf(projects).clickMenuItem(R.id.new_projectentry);
        if (choice >= 0) {
            AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(projects.getString(R.string.manageprojects_choose), shadowOf(choose).getTitle());
            shadowOf(choose).clickOnItem(choice);
        }
    }

    @Test
    public void createEditAndDeleteProjects() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch();
        // The main screen goes to the background, as it would under the project list.
        main.pause().stop();
        projects = Screens.<ManageProjectsActivity>drawer(main.get(), AbstractDrawerActivity.NAV_PROJECTS).get();
        list = (ListView) projects.findViewById(R.id.list);

        // nothing checked: a top-level project; an empty name is refused
        newProject(-1);
        ProjectEntryActivity form = form();
        // The name is still empty here, so the form stays open.
        assertFalse(save(form));
        assertEquals(form.getString(R.string.warning_name_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        field(form, R.id.editProjectName).setText("Acme");
        field(form, R.id.editProjectDescription).setText("Web shop");
        field(form, R.id.editProjectClient).setText("Acme Inc");
        // Eleven nines exceed the int maximum of 2147483647; the form answers with the
        // invalid-number warning.
        field(form, R.id.editProjectDuration).setText("99999999999");
        assertFalse(save(form));
        assertEquals(form.getString(R.string.warning_number_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        field(form, R.id.editProjectDuration).setText("30");
        ((CheckBox) form.findViewById(R.id.editProjectActive)).setChecked(false);
        // the client-rate icon opens the rate dialog, which stores "<client>_rate" (a number only)
        for (String text : new String[] {"", "60"}) {
            form.findViewById(R.id.editProjectClientRate).performClick();
            idle();
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) rate.findViewById(R.id.editClientRate)).setText(text);
            rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The latest toast still comes from the empty first entry.
        assertEquals(form.getString(R.string.warning_number_invalid), ShadowToast.getTextOfLatestToast());
        // The key is the client's name plus "_rate"; the default of 0 makes a missing key fail the
        // check.
        assertEquals(60f, PreferenceManager.getDefaultSharedPreferences(form).getFloat("Acme Inc_rate", 0), 0);
        assertTrue(save(form));

        // with a row checked the menu asks: a child of that row (client suggested), or top level
        list.setItemChecked(0, true);
        // Choice 1 makes the new project a child of "Acme"; its client field suggests only the one
        // client stored so far.
        newProject(1);
        form = form();
        ListAdapter clients = ((AutoCompleteTextView) form.findViewById(R.id.editProjectClient)).getAdapter();
        assertEquals(1, clients.getCount());
        assertEquals("Acme Inc", clients.getItem(0));
        field(form, R.id.editProjectName).setText("Backend");
        assertTrue(save(form));
        // Row 1 is "Acme/Backend", yet choice 0 still makes "Home" a top-level row.
        list.setItemChecked(1, true);
        newProject(0);
        form = form();
        field(form, R.id.editProjectName).setText("Home");
        assertTrue(save(form));
        // Child rows show their parent's name, a slash and their own name.
        assertEquals(Arrays.asList("Acme", "Acme/Backend", "Home"), rows());

        // the context menu edits: the form shows what was stored
        contextMenu(0, 0);
        form = form();
        // The stored duration of 30 comes back as plain text.
        assertEquals(Arrays.asList("Acme", "Web shop", "Acme Inc", "30"), fields(form, R.id.editProjectName,
                R.id.editProjectDescription, R.id.editProjectClient, R.id.editProjectDuration));
        assertFalse(((CheckBox) form.findViewById(R.id.editProjectActive)).isChecked());
        field(form, R.id.editProjectName).setText("Acme shop");
        assertTrue(save(form));
        // Renaming the parent also changes the path shown for its child.
        assertEquals(Arrays.asList("Acme shop", "Acme shop/Backend", "Home"), rows());

        // delete asks first: Cancel keeps the project, OK deletes it with its child
        contextMenu(0, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(projects.getString(R.string.question_delete_project, "Acme shop"), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After Cancel all three rows are still there.
        assertEquals(3, list.getCount());
        contextMenu(0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting "Acme shop" also removes "Acme shop/Backend", which leaves one row.
        assertEquals(Arrays.asList("Home"), rows());

        // the deleted rows' check is gone, so New project makes a top-level one; Cancel stores nothing
        newProject(-1);
        form = form();
        field(form, R.id.editProjectName).setText("Garden");
        shadowOf(form).clickMenuItem(R.id.actionCancel);
        assertTrue(form.isFinishing());

        // the user's data file (saved in the background) and the main screen have the change
        File data = new File(projects.getDir("data", 0), "timetrack_android.xml");
        // The file's text doubles as the assertion message, so a failure prints what was stored.
        String stored = waitWithout(data, "Acme");
        assertTrue(stored, stored.contains("<name>Home</name>") && !stored.contains("Acme"));
        // Restarting the main screen makes its spinner load the projects again; only "Home" is
        // left.
        main.restart().resume();
        idle();
        Spinner spinner = (Spinner) main.get().findViewById(R.id.spinner);
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("Home", spinner.getAdapter().getItem(0).toString());
    }
}
