/*
 * Tests the endurance mode screen. It lists whitelisted apps, prunes and saves the stored lists on
 * load, removes a row on swipe with an UNDO to put it back, and sets the activation level in a
 * dialog. Its buttons, rows and menu items start the add, per-app and statistics screens.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.widget.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnduranceModeActivityTest extends PowerNapTest
{
	/**
	 * These are the exact JSON forms the screen writes back, so the expected strings are built
	 * from the same pieces.
	 */
	static final String ALPHA = "{\"appName\":\"Alpha\",\"packageName\":\"com.example.alpha\"}";
	static final String BETA = "{\"appName\":\"Beta\",\"packageName\":\"com.example.beta\"}";

	EnduranceModeActivity activity;
	RecyclerView list;

	@Before
	public void openScreen()
	{
		install("com.example.alpha", "Alpha");
		install("com.example.beta", "Beta");
		// Alpha and Beta are installed; deskclock and com.example.gone are not. On load both are
		// dropped from the whitelist. The deskclock settings entry stays, gaining
		// "timerEnabled":false, while the com.example.gone entry is removed.
		settings.edit().putString("whitelist", "[" + ALPHA + "," + BETA
				+ ",{\"appName\":\"Clock\",\"packageName\":\"com.google.android.deskclock\"},{\"appName\":\"Gone\",\"packageName\":\"com.example.gone\"}]")
				.putString("appSettings", "{\"com.example.gone\":{\"wakelocks\":[]},\"com.google.android.deskclock\":{\"wakelocks\":[]}}").commit();
		activity = Robolectric.buildActivity(EnduranceModeActivity.class).setup().get();
		list = (RecyclerView) activity.findViewById(R.id.endurancemode_recyclerview);
		// Lets the main thread lay out the rows so that getChildAt finds them.
		idle();
	}

	@Test
	public void listDropsDefaultWhitelistedAndUninstalledAppsAndSavesThat()
	{
		assertEquals("Alpha Beta", shownNames(list));
		assertEquals("[" + ALPHA + "," + BETA + "]", settings.getString("whitelist", ""));
		assertEquals("{\"com.google.android.deskclock\":{\"timerEnabled\":false,\"wakelocks\":[]}}", settings.getString("appSettings", ""));
	}

	@Test
	public void swipeRemovesAndSavesUndoPutsBack()
	{
		View row = list.getChildAt(0);
		// The swipe starts in the vertical middle of the first row, which is Alpha.
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Moves right in 50 px steps from 10 to 450, one step each 10 ms (x / 5), then lifts at
		// 450 after 100 ms. That is a 440 px swipe, enough to remove the row.
		for (int x = 50; x <= 450; x += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + x / 5, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 450, y, 0));
		idle();

		assertEquals("[" + BETA + "]", settings.getString("whitelist", ""));
		assertEquals("Beta", shownNames(list));

		// The UNDO action is found by its text. Clicking it puts Alpha back in its old place and
		// saves the whitelist again.
		View undo = findByText(activity.getWindow().getDecorView(), "UNDO");
		undo.performClick();
		idle();
		assertEquals("[" + ALPHA + "," + BETA + "]", settings.getString("whitelist", ""));
		assertEquals("Alpha Beta", shownNames(list));
	}

	Dialog openActivationDialog()
	{
		activity.findViewById(R.id.endurancemodeactivity_activation_container).performClick();
		return dialog();
	}

	String activationText()
	{
		return ((TextView) activity.findViewById(R.id.endurancemodeactivity_text_activation)).getText().toString();
	}

	@Test
	public void activationDialogSavesOnOkOnly()
	{
		// With nothing saved, the activation label reads "Always on".
		assertEquals("Always on", activationText());

		Dialog dialog = openActivationDialog();
		((Slider) dialog.findViewById(R.id.slider)).setValue(40, false);
		dialog.findViewById(R.id.checkbox_enable_while_charging).performClick();
		tap(dialog, Dialog.ACTION_POSITIVE);
		assertEquals(40, settings.getInt("activationPercent", 0));
		assertTrue(settings.getBoolean("enableWhileCharging", false));
		assertEquals("40%", activationText());

		dialog = openActivationDialog();
		((Slider) dialog.findViewById(R.id.slider)).setValue(70, false);
		tap(dialog, Dialog.ACTION_NEGATIVE);
		assertEquals(40, settings.getInt("activationPercent", 0));

		dialog = openActivationDialog();
		((Slider) dialog.findViewById(R.id.slider)).setValue(100, false);
		tap(dialog, Dialog.ACTION_POSITIVE);
		assertEquals("Always on", activationText());
	}

	@Test
	public void addButtonRowAndStatisticsOpenTheirScreens()
	{
		activity.findViewById(R.id.endurancemodeactivity_addapplications_button).performClick();
		assertEquals(AddApplicationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The second row is Beta, and its package name travels as the intent extra.
		list.getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ApplicationSettingsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.example.beta", intent.getStringExtra(ApplicationSettingsActivity.APPLICATION_SETTINGS_DATA_MESSAGE));

		shadowOf(activity).clickMenuItem(R.id.action_statistics);
		assertEquals(StatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
