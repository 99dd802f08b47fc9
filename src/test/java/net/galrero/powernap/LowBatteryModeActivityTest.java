/*
 * Tests the low battery mode settings screen. Each dialog, for activation level, brightness and
 * sleep timeout, writes its preference only on OK. The brightness dialog previews its slider on
 * the window and puts the window back when it closes. Each option row and its checkbox set a
 * boolean preference.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;

import android.provider.Settings;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryModeActivityTest extends PowerNapTest
{
	LowBatteryModeActivity activity;

	@Before
	public void openScreen()
	{
		// The system brightness of 200 is what the brightness dialog first previews and what the
		// window returns to when it closes.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		activity = Robolectric.buildActivity(LowBatteryModeActivity.class).setup().get();
	}

	Dialog open(int row)
	{
		activity.findViewById(row).performClick();
		return dialog();
	}

	@Test
	public void activationDialogSavesOnOkOnly()
	{
		TextView label = (TextView) activity.findViewById(R.id.text_activation);
		// With nothing saved, the activation label reads "20%".
		assertEquals("20%", label.getText().toString());

		Dialog dialog = open(R.id.activation_container);
		((Slider) dialog.findViewById(R.id.slider)).setValue(35, false);
		tap(dialog, Dialog.ACTION_POSITIVE);
		assertEquals(35, settings.getInt("lowBatteryModeActivationLevel", 0));
		assertEquals("35%", label.getText().toString());

		dialog = open(R.id.activation_container);
		((Slider) dialog.findViewById(R.id.slider)).setValue(50, false);
		tap(dialog, Dialog.ACTION_NEGATIVE);
		assertEquals(35, settings.getInt("lowBatteryModeActivationLevel", 0));
	}

	float windowBrightness()
	{
		// The window's screenBrightness is a 0–1 fraction, and multiplying by 255 gives the
		// slider's scale; 60 is stored as about 0.235.
		return activity.getWindow().getAttributes().screenBrightness * 255;
	}

	@Test
	public void brightnessDialogPreviewsThenRestoresAndSavesOnOkOnly()
	{
		// Opening the dialog previews 200, the system level, and moving the slider previews 60 at
		// once. OK saves 60 and puts the window back to 200. The next opening previews the saved
		// 60; cancel restores 200 and keeps 60.
		Dialog dialog = open(R.id.screen_brightness);
		assertEquals(200, windowBrightness(), 0.01);
		((Slider) dialog.findViewById(R.id.slider)).setValue(60, false);
		assertEquals(60, windowBrightness(), 0.01);
		tap(dialog, Dialog.ACTION_POSITIVE);
		assertEquals(200, windowBrightness(), 0.01);
		assertEquals(60, settings.getInt("screenBrightnessLevel", 0));

		dialog = open(R.id.screen_brightness);
		assertEquals(60, windowBrightness(), 0.01);
		((Slider) dialog.findViewById(R.id.slider)).setValue(90, false);
		tap(dialog, Dialog.ACTION_NEGATIVE);
		assertEquals(200, windowBrightness(), 0.01);
		assertEquals(60, settings.getInt("screenBrightnessLevel", 0));
	}

	@Test
	public void sleepDialogSavesTheChosenTimeoutOnOkOnly()
	{
		// The dialog first opens with radio_screen_timeout_2 checked. Picking
		// radio_screen_timeout_4 unchecks it, and OK saves 5 * 60 * 1000 = 300000 ms.
		Dialog dialog = open(R.id.screen_timeout);
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio_screen_timeout_2)).isChecked());
		dialog.findViewById(R.id.radio_screen_timeout_4).performClick();
		assertFalse(((RadioButton) dialog.findViewById(R.id.radio_screen_timeout_2)).isChecked());
		tap(dialog, Dialog.ACTION_POSITIVE);
		assertEquals(5 * 60 * 1000, settings.getInt("screenTimeoutLength", 0));

		// The saved choice is checked on reopening. Cancelling after picking
		// radio_screen_timeout_0 keeps 300000.
		dialog = open(R.id.screen_timeout);
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio_screen_timeout_4)).isChecked());
		dialog.findViewById(R.id.radio_screen_timeout_0).performClick();
		tap(dialog, Dialog.ACTION_NEGATIVE);
		assertEquals(5 * 60 * 1000, settings.getInt("screenTimeoutLength", 0));
	}

	@Test
	public void eachRowAndItsBoxSaveTheirFlag()
	{
		// Tapping the brightness row opens its dialog, so only the box is tapped here, turning
		// screenBrightness on.
		activity.findViewById(R.id.screen_brightness_checkbox).performClick();
		assertTrue(settings.getBoolean("screenBrightness", false));

		int[][] rows = { { R.id.screen_timeout, R.id.screen_timeout_checkbox }, { R.id.autosync_off, R.id.autosync_off_checkbox },
				{ R.id.wifi_off, R.id.wifi_off_checkbox }, { R.id.mobile_data_off, R.id.mobile_data_off_checkbox },
				{ R.id.gps_off, R.id.gps_off_checkbox }, { R.id.bluetooth_off, R.id.bluetooth_off_checkbox },
				{ R.id.vibrate_on_touch_off, R.id.vibrate_on_touch_off_checkbox } };
		String[] keys = { "screenTimeout", "autoSyncOff", "wiFiOff", "mobileDataOff", "gpsOff", "bluetoothOff", "vibrateOnTouchOff" };
		for (int i = 0; i < keys.length; i++)
		{
			// The screen timeout row also opens a dialog, so for i == 0 only its box is tapped,
			// turning the flag on. Every other row turns its flag on, and its box then toggles the
			// same flag back off. That is why the expected value is i == 0.
			if (i > 0)
			{
				activity.findViewById(rows[i][0]).performClick();
				assertTrue(keys[i], settings.getBoolean(keys[i], false));
			}
			activity.findViewById(rows[i][1]).performClick();
			assertEquals(keys[i], i == 0, settings.getBoolean(keys[i], false));
		}
	}
}
