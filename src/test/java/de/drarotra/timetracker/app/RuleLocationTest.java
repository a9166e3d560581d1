/*
 * Walks through the location rule editor on the Rules screen, with the location service's
 * proximity alerts and the geocoder replaced by the shadows in RuleSteps. Coordinates come from
 * typing, from the map dialog and from an address lookup, and the distance field is checked before
 * saving. One save of an enter rule produces two rows, entering and leaving, and two proximity
 * alerts with the same centre and radius.
 */
package de.drarotra.timetracker.app;

import static de.drarotra.timetracker.app.RuleSteps.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import de.drarotra.timetracker.AppStart;
import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The location rule editor: coordinates typed, from the map dialog or from an address, and the
 * enter rule saved with its leave rule and their proximity alerts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RuleSteps.Proximity.class, RuleSteps.Places.class})
public class RuleLocationTest {
	@Test
	public void picksAPlaceAndSavesAnEnterRule() {
		ActivityController<MainActivity> c = AppStart.launch();
		MainActivity a = c.get();
		// A rule needs a project, so one exists before the editor opens.
		project("Work");
		openRules(c);
		menu(a, R.id.new_rule_location);
		View s = screen(a);
		EditText lat = s.findViewById(R.id.rule_location_lat);
		EditText lon = s.findViewById(R.id.rule_location_lon);
		EditText distance = s.findViewById(R.id.rule_location_distance);
		assertEquals("30", distance.getText().toString());

		// With empty fields, closing the map without a tap leaves latitude empty.
		closeMap(openMap(s), 0);
		assertEquals("", lat.getText().toString());
		lat.setText("48.1370");
		lon.setText("11.5750");
		// Typed coordinates go through the map and come back normalised, so "48.1370" reads
		// "48.137".
		closeMap(openMap(s), 0);
		assertEquals("48.137", lat.getText().toString());
		assertEquals("11.575", lon.getText().toString());
		// A tap 100 pixels right of the centre, at the centre's height, moves the longitude east
		// and leaves the latitude as it was.
		closeMap(openMap(s), 100);
		assertEquals(48.137, Double.parseDouble(lat.getText().toString()), 1e-9);
		assertTrue(Double.parseDouble(lon.getText().toString()) > 11.58);
		// Once the dialog is closed, no map fragment is left in the activity.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("map"));

		// The Places shadow knows only addresses starting with "Marienplatz", so this lookup fails
		// and empties both fields.
		lookUp(s, "Nowhere 1");
		assertEquals(text(R.string.rule_location_unknown), ShadowToast.getTextOfLatestToast());
		assertEquals("", lat.getText().toString());
		assertEquals("", lon.getText().toString());
		((Spinner) s.findViewById(R.id.rule_action)).setSelection(1);
		idle();
		((EditText) s.findViewById(R.id.rule_taskname)).setText("Office");
		menu(a, R.id.actionSave);
		// With latitude empty, Save puts an error on that field and does not save.
		assertEquals(text(R.string.rule_location_lat_error), lat.getError().toString());
		lookUp(s, "Marienplatz, München");
		assertEquals("48.137", lat.getText().toString());
		assertEquals("11.575", lon.getText().toString());
		assertTrue(s.findViewById(R.id.rule_location_showaddress).isEnabled());

		// Eleven nines do not fit an int, so the distance is refused with the invalid-number
		// warning.
		distance.setText("99999999999");
		menu(a, R.id.actionSave);
		assertEquals(text(R.string.warning_number_invalid), distance.getError().toString());
		distance.setText("50");
		menu(a, R.id.actionSave);
		// The enter rule gets a partner rule for leaving, which ends the task.
		assertRows(a, "Work", "On entering the place", "Start (Office)", "Work", "On leaving the place", "End");
		assertEquals(2, Proximity.alerts.size());
		for (Object[] alert : Proximity.alerts) {
			// The radius is recorded as a float, hence 50f next to the two doubles.
			assertArrayEquals(new Object[] {48.137, 11.575, 50f}, new Object[] {alert[0], alert[1], alert[2]});
		}
	}

	/** Taps the map button; the button is usable again once the map is there. */
	private static Dialog openMap(View s) {
		s.findViewById(R.id.rule_location_showmap).performClick();
		idle();
		// The button is enabled again once the map has opened.
		assertTrue(s.findViewById(R.id.rule_location_showmap).isEnabled());
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the map that far right of its centre, unless 0, then OK. */
	private static void closeMap(Dialog d, int right) {
		// The map view is the first child of the dialog's map container.
		View map = ((ViewGroup) d.findViewById(R.id.rule_location_map)).getChildAt(0);
		if (right != 0) {
			// Only the x coordinate is offset, so the tap stays on the centre line.
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
					map.getWidth() / 2f + right, map.getHeight() / 2f, 0));
		}
		d.findViewById(R.id.rule_location_map_ok).performClick();
		idle();
		assertFalse(d.isShowing());
	}

	private static void lookUp(View s, String address) {
		// The address button opens a dialog with a single name field, and its positive button runs
		// the lookup.
		s.findViewById(R.id.rule_location_showaddress).performClick();
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_editNameQuick)).setText(address);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
