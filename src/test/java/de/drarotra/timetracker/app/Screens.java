package de.drarotra.timetracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Moves through the app as a user does.
 */
abstract class Screens {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the drawer item and opens the screen it starts. */
    static <T extends Activity> ActivityController<T> drawer(Activity from, int position) {
        ListView nav = (ListView) from.findViewById(R.id.navigation);
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        return next(from);
    }

    /** Opens the screen that the activity started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().visible();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the file that the activity handed to the mail chooser. */
    static String mailed(Activity from) throws Exception {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Assert.assertEquals(Intent.ACTION_SEND, send.getAction());
        return read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
    }

    /** Focuses the date field and picks the day in the date picker it opens. */
    static void pickDate(Activity a, int field, Calendar day) {
        a.findViewById(field).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /** Waits (up to 5 s) for the background save to leave the text out of the file. */
    static String waitWithout(File file, String text) throws Exception {
        for (int i = 0; i < 100 && read(file).contains(text); i++) {
            Thread.sleep(50);
        }
        return read(file);
    }

    static TimeTrackerConnectionService service() {
        return ServiceManager.getInstance().getService();
    }

    static TimeTrackProject project(TimeTrackerConnectionService s, String name, String client, TimeTrackProject parent) {
        TimeTrackProject p = new TimeTrackProject();
        p.setName(name);
        p.setClient(client);
        s.createProject(p, parent == null ? null : parent.getId());
        return p;
    }

    /** An entry today (or months back) from hour:00 or hour:30, lasting the minutes. */
    static void entry(TimeTrackerConnectionService s, TimeTrackProject p, String what, int monthsBack,
            double hour, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.HOUR_OF_DAY, (int) hour);
        c.set(Calendar.MINUTE, (int) (hour * 60) % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        TimeTrackEntry e = new TimeTrackEntry();
        e.setDescription(what);
        e.setStart(c.getTime());
        c.add(Calendar.MINUTE, minutes);
        e.setEnd(c.getTime());
        s.createTimeTrackEntry(e, p.getId());
    }
}
