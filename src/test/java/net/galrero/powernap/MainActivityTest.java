package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rey.material.widget.Switch;

import net.galrero.powernap.Database.StatsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PowerNapTest
{
	@Test
	public void launchShowsSwitchesNotEnabledDialogAndCreatesStatsFile()
	{
		MainActivity activity = launch();

		assertNotNull((Switch) activity.findViewById(R.id.main_endurancemode_switch));
		assertNotNull((Switch) activity.findViewById(R.id.mainactivity_switch_lowbatterymode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("", StatsHelper.getInstance().getStatsFile(activity).getString("stats", "null"));
		assertEquals(MonitorService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
}
