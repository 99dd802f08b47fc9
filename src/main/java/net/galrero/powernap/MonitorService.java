/*
 * Keeps a BatteryReceiver registered for battery-level changes and for power connect and
 * disconnect broadcasts, from onCreate until onDestroy. A static reference lets other code ask
 * whether a service is currently alive.
 */
package net.galrero.powernap;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a BatteryReceiver registered while it runs, since ACTION_BATTERY_CHANGED cannot be
 * declared in the manifest.
 */
public class MonitorService extends Service
{
	/**
	 * Set in onCreate and cleared in onDestroy, so isInstanceCreated is true only between the two.
	 */
	private static MonitorService instance = null;
	private BatteryReceiver batteryReceiver;

	public static boolean isInstanceCreated()
	{
		return instance != null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(batteryReceiver);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
