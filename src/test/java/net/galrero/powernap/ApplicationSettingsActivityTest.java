/*
 * Tests the per-app settings screen. It reads one package's entry from the "appSettings" JSON,
 * keyed by package name, and shows a timer box, from and to times, and the wakelocks one per line.
 * Time pickers change the times only on OK. Save writes the entry back with the others untouched
 * and closes the screen.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsActivityTest extends PowerNapTest
{
	/**
	 * The extra is left out when packageName is null, so the missing-extra case can be tested.
	 */
	ApplicationSettingsActivity open(String packageName)
	{
		Intent intent = new Intent(context, ApplicationSettingsActivity.class);
		if (packageName != null)
			intent.putExtra(ApplicationSettingsActivity.APPLICATION_SETTINGS_DATA_MESSAGE, packageName);
		return Robolectric.buildActivity(ApplicationSettingsActivity.class, intent).setup().get();
	}

	String text(ApplicationSettingsActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void savedEntryFillsTheScreenPickersSetTimesSaveWritesAndCloses()
	{
		install("com.example.alpha", "Alpha");
		// A second entry is stored so the saved JSON shows that other packages' entries are kept.
		// After save, the edited entry comes first.
		settings.edit().putString("appSettings", "{\"com.example.other\":{\"fromTime\":\"1:00\",\"toTime\":\"2:00\",\"timerEnabled\":false,\"wakelocks\":[]},"
				+ "\"com.example.alpha\":{\"fromTime\":\"9:30\",\"toTime\":\"17:45\",\"timerEnabled\":true,\"wakelocks\":[\"a\",\"b\"]}}").commit();
		ApplicationSettingsActivity activity = open("com.example.alpha");

		assertEquals("Alpha", activity.getTitle().toString());
		CheckBox timer = (CheckBox) activity.findViewById(R.id.applicationsettingsactivity_timepicker_checkbox);
		assertTrue(timer.isChecked());
		assertEquals("9:30", text(activity, R.id.applicationsettingsactivity_timepicker_from));
		assertEquals("17:45", text(activity, R.id.applicationsettingsactivity_timepicker_to));
		EditText wakelocks = (EditText) activity.findViewById(R.id.applicationsettingsactivity_wakelocks_edittext);
		// Each stored wakelock is shown followed by a newline, so ["a","b"] becomes "a\nb\n".
		assertEquals("a\nb\n", wakelocks.getText().toString());

		activity.findViewById(R.id.applicationsettingsactivity_timepicker_from).performClick();
		Dialog picker = dialog();
		((TimePickerDialog) picker).hour(10).minute(15);
		tap(picker, Dialog.ACTION_POSITIVE);
		assertEquals("10:15", text(activity, R.id.applicationsettingsactivity_timepicker_from));

		activity.findViewById(R.id.applicationsettingsactivity_timepicker_to).performClick();
		picker = dialog();
		((TimePickerDialog) picker).hour(0).minute(5);
		tap(picker, Dialog.ACTION_POSITIVE);
		assertEquals("24:05", text(activity, R.id.applicationsettingsactivity_timepicker_to));

		activity.findViewById(R.id.applicationsettingsactivity_timepicker_to).performClick();
		picker = dialog();
		((TimePickerDialog) picker).hour(3).minute(0);
		// Cancelling the picker leaves the earlier "24:05" in place.
		tap(picker, Dialog.ACTION_NEGATIVE);
		assertEquals("24:05", text(activity, R.id.applicationsettingsactivity_timepicker_to));

		// The timer was on, so the click turns it off, and timerEnabled is saved as false.
		timer.performClick();
		// On save, lines are trimmed and blank ones are dropped, while other characters stay as
		// they are: " x \n\n  \ny*" saves as ["x","y*"].
		wakelocks.setText(" x \n\n  \ny*", TextView.BufferType.EDITABLE);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertTrue(activity.isFinishing());
		assertEquals("{\"com.example.alpha\":{\"fromTime\":\"10:15\",\"toTime\":\"24:05\",\"timerEnabled\":false,\"wakelocks\":[\"x\",\"y*\"]},"
				+ "\"com.example.other\":{\"fromTime\":\"1:00\",\"toTime\":\"2:00\",\"timerEnabled\":false,\"wakelocks\":[]}}", settings.getString("appSettings", ""));
	}

	@Test
	public void missingOrUnknownPackageClosesTheScreen()
	{
		// A missing extra, an empty string and a package that is not installed each close the
		// screen right away.
		assertTrue(open(null).isFinishing());
		assertTrue(open("").isFinishing());
		assertTrue(open("com.example.unknown").isFinishing());
	}
}
