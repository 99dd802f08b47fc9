/*
 * Tests low battery mode end to end, from broadcasts through MonitorService's receiver. At or
 * below lowBatteryModeActivationLevel on battery, the mode sets lowBatteryModeActive and asks
 * BrightnessActivity for the saved brightness in manual mode. It also writes the screen timeout,
 * turns off sync, Wi-Fi, Bluetooth and haptic feedback, and posts one notification. Power
 * connected restores what the mode changed. Other tests cover the boot broadcast, the main screen
 * switch's WRITE_SETTINGS check and BrightnessActivity itself.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;

import com.rey.material.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryModeTest extends PowerNapTest
{
	ServiceController<MonitorService> service;
	Application application;
	WifiManager wifi;
	BluetoothAdapter bluetooth;

	@Before
	public void startMonitor()
	{
		application = (Application) context;
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Level 20, brightness 50 and timeout 15000 are the values the mode applies. Mobile data
		// and GPS stay unset, so they are not checked.
		settings.edit().putBoolean("lowBatteryMode", true).putInt("lowBatteryModeActivationLevel", 20)
				.putBoolean("screenBrightness", true).putInt("screenBrightnessLevel", 50)
				.putBoolean("screenTimeout", true).putInt("screenTimeoutLength", 15000)
				.putBoolean("autoSyncOff", true).putBoolean("wiFiOff", true)
				.putBoolean("bluetoothOff", true).putBoolean("vibrateOnTouchOff", true).commit();
		ContentResolver resolver = context.getContentResolver();
		// These are the system values the mode must restore: brightness 200 in mode 1, timeout
		// 60000, haptics on, and sync, Wi-Fi and Bluetooth on.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		ContentResolver.setMasterSyncAutomatically(true);
		wifi.setWifiEnabled(true);
		bluetooth.enable();
		// create runs only onCreate, which registers the receiver that the broadcasts below reach.
		service = Robolectric.buildService(MonitorService.class).create();
	}

	@After
	public void stopMonitor()
	{
		// Some tests destroy the service themselves; after that isInstanceCreated is false, so it
		// is destroyed only once.
		if (MonitorService.isInstanceCreated())
			service.destroy();
	}

	void battery(int level, int plugged)
	{
		// Sent sticky with plugged 0, which means on battery. The sticky copy keeps the last level
		// for a later power broadcast. idle delivers it.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		idle();
	}

	void power(String action)
	{
		context.sendBroadcast(new Intent(action));
		idle();
	}

	int system(String name) throws Exception
	{
		return Settings.System.getInt(context.getContentResolver(), name);
	}

	/** The brightness that low battery mode last asked BrightnessActivity for: level and mode. */
	String brightnessAsked()
	{
		// getNextStartedActivity removes the intent it returns, so each call sees the next
		// brightness request. "50/0" means level 50 in manual mode.
		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals(BrightnessActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra("brightnessLevel", -1) + "/" + intent.getIntExtra("brightnessMode", -1);
	}

	void assertActive() throws Exception
	{
		assertTrue(settings.getBoolean("lowBatteryModeActive", false));
		assertEquals("50/0", brightnessAsked());
		assertEquals(15000, system(Settings.System.SCREEN_OFF_TIMEOUT));
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		assertEquals(0, system(Settings.System.HAPTIC_FEEDBACK_ENABLED));
		assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void activatesAtTheLevelAndRestoresOnPowerConnected() throws Exception
	{
		// 21 is above the level, so nothing changes and no activity is started. At 20 the mode
		// turns on, so the level itself counts.
		battery(21, 0);
		assertFalse(settings.getBoolean("lowBatteryModeActive", false));
		assertNull(shadowOf(application).getNextStartedActivity());

		battery(20, 0);
		assertActive();

		// Connecting power asks for 200 in mode 1 again and restores every other setting. It also
		// leaves wiFiOffChanged false.
		power(Intent.ACTION_POWER_CONNECTED);
		assertFalse(settings.getBoolean("lowBatteryModeActive", false));
		assertEquals("200/1", brightnessAsked());
		assertEquals(60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
		assertEquals(1, system(Settings.System.HAPTIC_FEEDBACK_ENABLED));
		assertFalse(settings.getBoolean("wiFiOffChanged", true));
	}

	@Test
	public void aLevelThatSkipsPastTheThresholdActivates() throws Exception
	{
		// A drop from 21 to 18 still activates, so any level at or below 20 counts, not only
		// exactly 20.
		battery(21, 0);
		battery(18, 0);
		assertActive();
	}

	@Test
	public void powerDisconnectedAtOrBelowTheLevelActivates() throws Exception
	{
		// 15% while plugged into AC stays off. Disconnecting then activates using the level from
		// the last sticky battery broadcast.
		battery(15, BatteryManager.BATTERY_PLUGGED_AC);
		assertFalse(settings.getBoolean("lowBatteryModeActive", false));
		power(Intent.ACTION_POWER_DISCONNECTED);
		assertActive();
	}

	@Test
	public void masterSwitchOffIgnoresEveryBroadcast() throws Exception
	{
		// With the master preference off, neither the battery broadcast nor the disconnect changes
		// anything.
		settings.edit().putBoolean("lowBatteryMode", false).commit();
		battery(20, 0);
		power(Intent.ACTION_POWER_DISCONNECTED);
		assertFalse(settings.getBoolean("lowBatteryModeActive", false));
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void whatWasAlreadyOffIsNotTurnedOnAtDeactivation() throws Exception
	{
		// Wi-Fi was already off, so wiFiOffChanged stays false and power connected leaves it off.
		// Bluetooth, which the mode did turn off, comes back on.
		wifi.setWifiEnabled(false);
		battery(20, 0);
		assertFalse(settings.getBoolean("wiFiOffChanged", false));
		power(Intent.ACTION_POWER_CONNECTED);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
	}

	@Test
	public void monitorServiceUnregistersWhenStopped()
	{
		// Once destroyed, the service's receiver no longer reacts to battery broadcasts.
		service.destroy();
		assertFalse(MonitorService.isInstanceCreated());
		battery(20, 0);
		assertFalse(settings.getBoolean("lowBatteryModeActive", false));
	}

	@Test
	public void bootStartsMonitorOnlyWithLowBatteryMode()
	{
		// The boot broadcast starts MonitorService only while lowBatteryMode is true.
		power(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(MonitorService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

		settings.edit().putBoolean("lowBatteryMode", false).commit();
		power(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(application).getNextStartedService());
	}

	void writeSettings(int mode)
	{
		// Sets whether this app holds the WRITE_SETTINGS app op, which the main screen's switch
		// checks.
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
	}

	@Test
	public void lowBatterySwitchWithWriteSettingsSavesAndStartsOrStopsMonitor()
	{
		// launch itself starts MonitorService, so started services are cleared. The start seen
		// next then comes from the toggle.
		service.destroy();
		settings.edit().putBoolean("lowBatteryMode", false).commit();
		writeSettings(AppOpsManager.MODE_ALLOWED);
		MainActivity activity = launch();
		shadowOf(application).clearStartedServices();
		Switch lowBatterySwitch = (Switch) activity.findViewById(R.id.mainactivity_switch_lowbatterymode);

		lowBatterySwitch.toggle();
		assertTrue(settings.getBoolean("lowBatteryMode", false));
		assertEquals(MonitorService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

		lowBatterySwitch.toggle();
		assertFalse(settings.getBoolean("lowBatteryMode", true));
		assertEquals(MonitorService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void lowBatterySwitchWithoutWriteSettingsOpensTheSystemScreen()
	{
		settings.edit().putBoolean("lowBatteryMode", false).commit();
		writeSettings(AppOpsManager.MODE_ERRORED);
		MainActivity activity = launch();
		Switch lowBatterySwitch = (Switch) activity.findViewById(R.id.mainactivity_switch_lowbatterymode);

		// Without the permission the toggle springs back and nothing is saved. Instead it opens
		// the system's write-settings screen for this package.
		lowBatterySwitch.toggle();
		assertFalse(lowBatterySwitch.isChecked());
		assertFalse(settings.getBoolean("lowBatteryMode", false));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
		assertEquals("package:net.example.powernap", intent.getDataString());
	}

	@Test
	public void brightnessActivityAppliesTheLevelThenCloses() throws Exception
	{
		// BrightnessActivity writes both extras to system settings and stays open at first. It
		// finishes only after a delay, which the one-second sleep waits out.
		Intent intent = new Intent("net.galrero.powernap.CHANGE_BRIGHTNESS_ACTION").putExtra("brightnessLevel", 50).putExtra("brightnessMode", 0);
		BrightnessActivity activity = Robolectric.buildActivity(BrightnessActivity.class, intent).setup().get();
		assertEquals(50, system(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertFalse(activity.isFinishing());
		Thread.sleep(1000);
		assertTrue(activity.isFinishing());

		// Started without extras, it finishes at once and leaves the brightness as it was.
		assertTrue(Robolectric.buildActivity(BrightnessActivity.class).setup().get().isFinishing());
		assertEquals(50, system(Settings.System.SCREEN_BRIGHTNESS));
	}
}
