/*
 * Drives the Export screen under Robolectric and checks the mailed CSV and XML output. The output
 * depends on which project rows are checked, the chosen format and an optional start date. It also
 * checks that Cancel mails nothing. At the end it calls the exporter library directly with client
 * reports. The export helper opens the screen through the drawer, checks that nested projects are
 * listed with their full path, sets the choices, saves and returns the mailed text.
 */
package de.drarotra.timetracker.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.*;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.*;
import de.drarotra.timetracker.commons.export.*;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends Screens {

    /** Opens Export, checks the rows, picks the format and the start date (if any) and saves. */
    private static String export(MainActivity main, int format, Calendar start, int... rows) throws Exception {
        // Row 2 must show the full path Acme/Shop/Cart, which shows the list flattens the tree and
        // names each project by its ancestors.
        ExportProjectsActivity a = Screens.<ExportProjectsActivity>drawer(main, AbstractDrawerActivity.NAV_EXPORT).get();
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals("Acme/Shop/Cart", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        ((Spinner) a.findViewById(R.id.spinnerFormat)).setSelection(format);
        if (start != null) {
            pickDate(a, R.id.exportStart, start);
        }
        shadowOf(a).clickMenuItem(R.id.actionSave);
        // Saving must close the screen; the exported text is then taken from the mail it produced.
        assertTrue(a.isFinishing());
        return mailed(a);
    }

    @Test
    public void exportCheckedProjects() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch();
        TimeTrackerConnectionService s = service();
        TimeTrackProject acme = project(s, "Acme", "Acme", null);
        TimeTrackProject shop = project(s, "Shop", "Acme", acme);
        entry(s, acme, "Design", 0, 9, 60);
        entry(s, acme, "Old design", 1, 9, 60);
        entry(s, shop, "Layout", 0, 10, 60);
        entry(s, project(s, "Cart", "Acme", shop), "Coding", 0, 11, 30);
        entry(s, project(s, "Home", null, null), "Garden", 0, 14, 90);

        // CSV of Acme and Cart (Shop unchecked), all dates: one row per entry with the project path
        String[] csv = export(main.get(), 0, null, 0, 2).split("\r?\n");
        assertEquals("Project;Description;Start;End;Sum;Comment;Category;", csv[0]);
        assertEquals(4, csv.length);
        // Design lasted 60 minutes, so its Sum column reads 01:00; Cart's Coding lasted 30 minutes
        // and reads 00:30. Comment and category are empty.
        assertTrue(csv[1], csv[1].startsWith("Acme;Design;") && csv[1].endsWith(";01:00;;;"));
        assertTrue(csv[2], csv[2].startsWith("Acme;Old design;"));
        assertTrue(csv[3], csv[3].startsWith("Acme/Shop/Cart;Coding;") && csv[3].endsWith(";00:30;;;"));

        // XML of the same projects from yesterday on: the project list with the entries in range
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The start date narrows the same two projects to entries in range: Old design drops out
        // while Design and Coding remain.
        String xml = export(main.get(), 1, yesterday, 0, 2);
        assertTrue(xml, xml.startsWith("<projectList>") && xml.contains("<name>Cart</name>"));
        assertTrue(xml, xml.contains("Design") && xml.contains("Coding"));
        assertFalse(xml, xml.contains("Old design") || xml.contains("Layout") || xml.contains("Garden"));

        // Cancel leaves Export and mails nothing
        ExportProjectsActivity a = Screens.<ExportProjectsActivity>drawer(main.get(), AbstractDrawerActivity.NAV_EXPORT).get();
        ((ListView) a.findViewById(R.id.list)).setItemChecked(0, true);
        shadowOf(a).clickMenuItem(R.id.actionCancel);
        assertTrue(a.isFinishing());
        // Nothing was started from the screen, so no mail chooser opened.
        assertNull(shadowOf(a).getNextStartedActivity());

        // the library's own calls: the factory's exporters write clients with their date reports
        ExporterFactory factory = new ExporterFactory();
        factory.setExporters(Arrays.<IExporter>asList(new CSVExporter(), new XMLExporter()));
        factory.init();
        // One client with one date report of 5,400,000 ms, which is 90 minutes and shows as 01:30
        // in CSV, and a charge of 90. The XML keeps the raw millisecond sum.
        List<Client> clients = Arrays.asList(new Client("Acme",
                Arrays.asList(new DateReport(new Date(), 5400000L, 90f)), 5400000L, 90f));
        File out = File.createTempFile("clients", ".csv");
        factory.getExporter("CSV").exportClients(clients, out);
        String text = read(out);
        assertTrue(text, text.startsWith("Client;Date;Sum;Charge;") && text.contains("Acme;") && text.contains(";01:30;90.0;"));
        // The same file is reused; the XML export replaces the CSV text before it is read again.
        factory.getExporter("XML").exportClients(clients, out);
        text = read(out);
        assertTrue(text, text.contains("<name>Acme</name>") && text.contains("<sum>5400000</sum>")
                && text.contains("<totalCharge>90.0</totalCharge>"));
        out.delete();
    }
}
