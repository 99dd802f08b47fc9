/*
 * Fires the module's hooks through XposedBridge.callHooks and reads from returnEarly, or from the
 * emptied alarm list, whether a wakelock, service start or alarm was blocked. Before each test the
 * static hook table and WakeLockManager's static fields are reset, and the module is loaded again
 * as in StartModule. The setup meets every blocking condition: endurance mode on, battery at 30%
 * under a 50% threshold, unplugged, screen off. Each test then changes settings, battery or screen
 * to check one rule at a time.
 */
package net.galrero.powernap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import net.galrero.powernap.Database.AppPackage;
import net.galrero.powernap.Database.StatsHelper;
import net.galrero.powernap.xposed.WakeLockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XposedModuleTest.SystemPendingIntent.class)
public class XposedModuleTest extends PowerNapTest
{
	/**
	 * In the system server PendingIntent.getIntent answers with the intent the PendingIntent was
	 * made from; Robolectric's activity manager answers null.
	 */
	@Implements(PendingIntent.class)
	public static class SystemPendingIntent extends ShadowPendingIntent
	{
		@Implementation
		protected Intent getIntent()
		{
			// getSavedIntent is the intent given to getBroadcast, so the hooks see an alarm's
			// action such as TIME_TICK.
			return getSavedIntent();
		}
	}

	/**
	 * Keys of the hook table, made of class, '#', method name and parameter types. callHooks must
	 * get the exact string the module hooked, with the arguments in this order.
	 */
	static final String WAKELOCK = "com.android.server.power.PowerManagerService#acquireWakeLockInternal(android.os.IBinder,int,java.lang.String,java.lang.String,android.os.WorkSource,java.lang.String,int,int)";
	static final String ALARMS = "com.android.server.AlarmManagerService#triggerAlarmsLocked(java.util.ArrayList,long,long)";
	static final String SERVICE = "com.android.server.am.ActiveServices#startServiceLocked(android.app.IApplicationThread,android.content.Intent,java.lang.String,int,int,int)";
	/**
	 * An app uid that setPackagesForUid ties to whichever package a helper is testing.
	 */
	static final int UID = 10123;

	/** Stands for the system service that a hook sits on: the module reads its mContext. */
	static class SystemService
	{
		/**
		 * Set to the test context in loadModule, so the hooks work against Robolectric's services
		 * through it.
		 */
		Context mContext;
	}

	/** Stands for an alarm in the triggered list: the module reads its operation. */
	static class Alarm
	{
		PendingIntent operation;
	}

	SystemService system = new SystemService();
	Object module;

	@Before
	public void loadModule() throws Throwable
	{
		// hookedMethods is static and outlives a test; emptying it first leaves only the hooks
		// that this load registers.
		Map<?, ?> hooks = (Map<?, ?>) staticField(XposedBridge.class, "hookedMethods").get(null);
		hooks.clear();
		// These fields are static as well, so they are put back to their starting values before
		// each load.
		WakeLockManager.mRegisteredReceiver = false;
		WakeLockManager.mWhitelist = null;
		WakeLockManager.mAppSettingsList = new HashMap<>();
		system.mContext = context;

		module = StartModule.load(context);
		((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());
		for (String packageName : new String[] { "android", Preferences.PACKAGE_NAME })
			((IXposedHookLoadPackage) module).handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName, module.getClass().getClassLoader()));

		// 30% is below the 50% activation level, so blocking applies;
		// outsideTheConditionsNothingIsBlocked raises the level to 51 to lift it.
		settings.edit().putBoolean("enduranceMode", true).putInt("activationPercent", 50).commit();
		battery(30, 0);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
	}

	void battery(int level, int plugged)
	{
		// Sticky, so a later registerReceiver call, even with a null receiver, still returns this
		// level and plug state.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/** True when the hooks block the wakelock. */
	boolean wakelock(String packageName, String name) throws Throwable
	{
		shadowOf(context.getPackageManager()).setPackagesForUid(UID, packageName);
		// Arguments follow WAKELOCK's parameters: no binder, flags 1 (PARTIAL_WAKE_LOCK), the tag,
		// the package, no work source or history tag, UID and 0. returnEarly is true only if a
		// hook set a result.
		return XposedBridge.callHooks(WAKELOCK, system, null, 1, name, packageName, null, null, UID, 0).returnEarly;
	}

	boolean service(String packageName, String serviceName) throws Throwable
	{
		shadowOf(context.getPackageManager()).setPackagesForUid(UID, packageName);
		// E.g. "com.example.app/.SyncService" becomes package com.example.app, class
		// com.example.app.SyncService.
		Intent intent = new Intent().setComponent(ComponentName.unflattenFromString(serviceName));
		// The component's package can differ from the caller's: in
		// blocksAndCountsWhatNothingAllows the gms service passes although UID maps to
		// com.example.app.
		return XposedBridge.callHooks(SERVICE, system, null, intent, null, 4321, UID, 0).returnEarly;
	}

	/** True when the hooks remove the alarm from the triggered list. */
	boolean alarm(String packageName, String action) throws Throwable
	{
		Alarm alarm = new Alarm();
		alarm.operation = PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
		// getBroadcast records the test app as the creator, so the alarm's package is set here
		// instead.
		shadowOf(alarm.operation).setCreatorPackage(packageName);
		// A mutable copy, since Arrays.asList is fixed-size and the hooks remove blocked alarms
		// from this list.
		ArrayList<Object> triggers = new ArrayList<Object>(Arrays.asList(alarm));
		XposedBridge.callHooks(ALARMS, system, triggers, 0L, 0L);
		return triggers.isEmpty();
	}

	void whitelist(String packageName)
	{
		// Writes a one-entry list that replaces any earlier whitelist, e.g.
		// whitelist("com.example.sync") drops com.google.android.gm.
		settings.edit().putString("whitelist", "[{\"appName\":\"App\",\"packageName\":\"" + packageName + "\"}]").commit();
	}

	@Test
	public void loadingHooksTheSystemAndTheApp() throws Throwable
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		assertEquals(true, XposedBridge.callHooks("net.galrero.powernap.MainActivity#isModuleEnabled()", activity).getResult());
		assertNotNull(XposedBridge.callHooks(WAKELOCK, system, null, 1, "x", "android", null, null, 1000, 0));
	}

	/** Stands for PowerManagerService on API 15 and 16: the module looks for a lock among its mLocks. */
	static class OldPowerManagerService
	{
		ArrayList<Object> mLocks = new ArrayList<>();
	}

	@Test
	public void onApi16TheWorkSourceHookSitsOnThatPowerManagerService() throws Throwable
	{
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked only while the android package is hooked, and finally puts it back so
		// later tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try
		{
			((IXposedHookLoadPackage) module).handleLoadPackage(new XC_LoadPackage.LoadPackageParam("android", module.getClass().getClassLoader()));
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// On API 16 the class is in com.android.server, not com.android.server.power as in
		// WAKELOCK.
		assertTrue(XposedBridge.callHooks("com.android.server.PowerManagerService#updateWakeLockWorkSource(android.os.IBinder,android.os.WorkSource)",
				new OldPowerManagerService(), new android.os.Binder(), null).returnEarly);
	}

	@Test
	public void blocksAndCountsWhatNothingAllows() throws Throwable
	{
		assertTrue(wakelock("com.example.app", "MyLock"));
		assertTrue(service("com.example.app", "com.example.app/.SyncService"));
		assertTrue(alarm("com.example.app", "com.example.app.TICK"));
		AppPackage stats = StatsHelper.getInstance().getAppPackage("com.example.app");
		assertEquals(1, stats.GetWakelockStats().GetWakeupsBlocked());
		assertEquals(1, stats.GetServiceStats().GetWakeupsBlocked());
		assertEquals(1, stats.GetAlarmStats().GetWakeupsBlocked());

		// default-whitelisted and system ones pass, and are counted as encountered
		assertFalse(wakelock("com.google.android.deskclock", "AlarmLock"));
		assertFalse(wakelock("com.example.app", "AudioMix"));
		assertFalse(alarm("com.example.app", "android.intent.action.TIME_TICK"));
		assertFalse(service("com.example.app", "com.google.android.gms/.gcm.GcmService"));
		// 2: MyLock and AudioMix; the deskclock lock belongs to another package.
		assertEquals(2, stats.GetWakelockStats().GetWakeupsEncountered());

		whitelist("com.example.app");
		assertFalse(wakelock("com.example.app", "MyLock"));
		assertFalse(service("com.example.app", "com.example.app/.SyncService"));
		assertFalse(alarm("com.example.app", "com.example.app.TICK"));
	}

	@Test
	public void syncAndJobWakelocksTakeThePackageFromTheirName() throws Throwable
	{
		whitelist("com.google.android.gm");
		assertFalse(wakelock("com.google.android.gm", "*sync*/gmail-ls/com.google/me"));
		whitelist("com.example.sync");
		// The caller isn't whitelisted, but the lock name carries com.example.sync, which is.
		assertFalse(wakelock("com.example.other", "*job*/com.example.sync/.Job"));
		// Here the name carries com.example.blocked, so the block is counted for that package and
		// not for the caller.
		assertTrue(wakelock("com.example.other", "*sync*/com.example.blocked/account"));
		assertEquals(1, StatsHelper.getInstance().getAppPackage("com.example.blocked").GetWakelockStats().GetWakeupsBlocked());
	}

	@Test
	public void outsideTheConditionsNothingIsBlocked() throws Throwable
	{
		// Each change below lifts one condition in turn: screen on, battery at 51 over 50,
		// charging unless enableWhileCharging is set, then endurance mode off.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
		assertFalse(wakelock("com.example.app", "MyLock"));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);

		battery(51, 0);
		assertFalse(wakelock("com.example.app", "MyLock"));

		battery(30, BatteryManager.BATTERY_PLUGGED_AC);
		assertFalse(wakelock("com.example.app", "MyLock"));
		settings.edit().putBoolean("enableWhileCharging", true).commit();
		assertTrue(wakelock("com.example.app", "MyLock"));

		settings.edit().putBoolean("enduranceMode", false).commit();
		assertFalse(wakelock("com.example.app", "MyLock"));
	}

	@Test
	public void screenOnSavesTheCountsThatStatsShows() throws Throwable
	{
		wakelock("com.example.app", "MyLock");
		// The screen-on receiver saves the counts; idle runs it on the main looper.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();

		StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
		// runBackground loads the saved stats; the one row is the single blocked MyLock.
		runBackground();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		assertEquals(1, list.getChildCount());
		assertEquals("Wakeups: 1 encountered, 1 blocked.", ((TextView) list.getChildAt(0).findViewById(R.id.app_stats)).getText().toString());
	}

	void appSettings(String from, String to, String... wakelocks)
	{
		whitelist("com.example.app");
		// With from null, the times are written as the text null and timerEnabled as false;
		// wakelocks becomes a JSON array, [] when none are given.
		settings.edit().putString("appSettings", "{\"com.example.app\":{\"fromTime\":\"" + from + "\",\"toTime\":\"" + to
				+ "\",\"timerEnabled\":" + (from != null) + ",\"wakelocks\":" + new com.google.gson.Gson().toJson(wakelocks) + "}}").commit();
	}

	@Test
	public void appSettingsTimeWindowIsInclusive() throws Throwable
	{
		Calendar now = Calendar.getInstance(Locale.US);
		// After second 55, wait into the next minute so the three times below are all read within
		// one minute.
		if (now.get(Calendar.SECOND) > 55)
			Thread.sleep(6000);
		SimpleDateFormat format = new SimpleDateFormat("kk:mm", Locale.US);
		String current = format.format(Calendar.getInstance(Locale.US).getTime());
		Calendar later = Calendar.getInstance(Locale.US);
		later.add(Calendar.MINUTE, 1);
		Calendar earlier = Calendar.getInstance(Locale.US);
		earlier.add(Calendar.MINUTE, -1);

		// A whitelisted app passes inside its window, bounds included, and is blocked a minute
		// before or after it.
		appSettings(current, current);
		assertFalse(wakelock("com.example.app", "MyLock"));
		appSettings(format.format(later.getTime()), format.format(later.getTime()));
		assertTrue(wakelock("com.example.app", "MyLock"));
		appSettings(format.format(earlier.getTime()), format.format(earlier.getTime()));
		assertTrue(wakelock("com.example.app", "MyLock"));
	}

	@Test
	public void appSettingsWakelockPatterns() throws Throwable
	{
		// *tail matches by suffix, head* by prefix and Exact only as a whole, so Exact2 and
		// tail_head match none.
		appSettings(null, null, "*tail", "head*", "Exact");
		assertFalse(wakelock("com.example.app", "lock_tail"));
		assertFalse(wakelock("com.example.app", "head_lock"));
		assertFalse(wakelock("com.example.app", "Exact"));
		assertTrue(wakelock("com.example.app", "Exact2"));
		assertTrue(wakelock("com.example.app", "tail_head"));

		// With no wakelocks listed, any lock of the app passes.
		appSettings(null, null);
		assertFalse(wakelock("com.example.app", "anything"));
	}
}
