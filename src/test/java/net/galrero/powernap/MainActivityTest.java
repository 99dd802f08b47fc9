/*
 * Tests the main screen. Launch shows both mode switches and a not-enabled dialog, creates an
 * empty stats entry and starts MonitorService. The endurance switch saves enduranceMode. A long
 * press on volume down toggles debug mode, while a short press still lowers the ring volume.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.rey.material.widget.Switch;

import net.galrero.powernap.Database.StatsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SystemAudioManager.class)
public class MainActivityTest extends PowerNapTest
{
	/** The system applies a suggested volume change to the suggested stream. */
	@Implements(AudioManager.class)
	public static class SystemAudioManager extends ShadowAudioManager
	{
		@Implementation
		protected void adjustSuggestedStreamVolume(int direction, int suggestedStreamType, int flags)
		{
			// Applies the suggested change to the suggested stream, so a short press shows up in
			// the ring volume the test reads.
			adjustStreamVolume(suggestedStreamType, direction, flags);
		}
	}

	@Test
	public void launchShowsSwitchesNotEnabledDialogAndCreatesStatsFile()
	{
		MainActivity activity = launch();

		assertNotNull((Switch) activity.findViewById(R.id.main_endurancemode_switch));
		assertNotNull((Switch) activity.findViewById(R.id.mainactivity_switch_lowbatterymode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The "stats" entry exists as an empty string, since a missing one would return the "null"
		// default.
		assertEquals("", StatsHelper.getInstance().getStatsFile(activity).getString("stats", "null"));
		assertEquals(MonitorService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void enduranceSwitchSavesEnduranceMode()
	{
		// Each toggle writes the switch's new state to enduranceMode.
		Switch enduranceSwitch = (Switch) launch().findViewById(R.id.main_endurancemode_switch);
		enduranceSwitch.toggle();
		assertTrue(settings.getBoolean("enduranceMode", false));
		enduranceSwitch.toggle();
		assertFalse(settings.getBoolean("enduranceMode", true));
	}

	@Test
	public void volumeDownLongPressTogglesDebugShortPressLowersRing()
	{
		MainActivity activity = launch();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		long now = SystemClock.uptimeMillis();

		// The sequence is down, a repeat flagged FLAG_LONG_PRESS at 600 ms, then up. It turns
		// debug on, shows the toast and leaves the ring volume at 5.
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		activity.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		activity.dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		assertTrue(settings.getBoolean("debug", false));
		assertEquals("Debug Mode enabled? true", ShadowToast.getTextOfLatestToast());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

		// A plain down and up lowers the ring volume from 5 to 4 and leaves debug as it was.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(settings.getBoolean("debug", false));
	}
}
