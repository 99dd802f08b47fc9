/*
 * Main settings screen. On creation it sets up Crashlytics crash reporting, makes sure the stats
 * preference holds a value, and starts MonitorService if none is running. It also binds two
 * switches to the "enduranceMode" and "lowBatteryMode" preferences, and each switch has a
 * container that opens a detail screen. On API 23 and later the low battery switch needs
 * permission to write system settings, and the user is sent to the system screen that grants it.
 * Volume down is intercepted: a short press lowers the ring volume and a long press flips the
 * "debug" preference.
 */
package net.galrero.powernap;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rey.material.widget.Switch;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;

import net.galrero.powernap.Database.StatsHelper;

public class MainActivity extends ActionBarActivity
{
	private boolean shortPress = false;
	
	/**
	 * Packages in this list are always allowed. DefaultWhiteListContains matches an entry either
	 * exactly or as a dot-separated parent package.
	 */
	public static List<String> mDefaultWhitelist = Arrays.asList("com.htc.android.worldclock", "com.sec.android.app.clockpackage", "com.samsung.sec.android.clockpackage", "com.motorola.blur.alarmclock", "zte.com.cn.alarmclock", "com.google.android.deskclock", "com.lge.clock", "com.sonyericsson.organizer", "com.cyanogenmod.lockclock", "com.google.android.calendar", "com.android", "com.google.android.mms", "com.cyngn.keyguard", "com.htc.lockscreen", "com.lsdroid.cerberus", "net.example.powernap", "com.google.android.syncadapters", "eu.chainfire.supersu", "ch.bitspin.timely", "com.oasisfeng.greenify", "com.google.android.gsf.login", "1013");
	
	/**
	 * Returns true when data equals an entry or starts with an entry followed by a dot. So
	 * "com.android.systemui" matches through "com.android", while "com.androidx.app" does not. A
	 * null data throws NullPointerException.
	 */
	public static boolean DefaultWhiteListContains(String data)
	{
		for (String item : mDefaultWhitelist)
		{
			if (data.equals(item) || data.startsWith(item + '.'))
				return true;
		}

		return false;
	}
	
	public boolean isModuleEnabled() { return false; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		
		setContentView(R.layout.activity_main);
		
		final SharedPreferences sharedPreferences = Preferences.getSharedPreferences(this);
		final SharedPreferences statsFile = StatsHelper.getInstance().getStatsFile(this);
		
		// The "null" default marks a missing key, and writing an empty string means later reads
		// find a value. A stored literal "null" is overwritten too.
		if (statsFile.getString("stats", "null").equals("null"))
			statsFile.edit().putString("stats", "").apply(); //create the file
		
		// The monitor is started only when no instance exists, so opening this screen again sends
		// no extra start request.
		if (!MonitorService.isInstanceCreated())
			startService(new Intent(this, MonitorService.class));
		
		RelativeLayout enduranceModeContainer = (RelativeLayout)findViewById(R.id.endurancemode_container);
		enduranceModeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, EnduranceModeActivity.class));
			}
		});
		
		Switch enduranceModeSwitch = (Switch)findViewById(R.id.main_endurancemode_switch);
		enduranceModeSwitch.setChecked(sharedPreferences.getBoolean("enduranceMode", false));
		enduranceModeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(Switch aSwitch, boolean isChecked)
			{
				// commit() writes synchronously and reports success, and OnSettingsUpdateXposed
				// runs only after a successful write.
				if (sharedPreferences.edit().putBoolean("enduranceMode", isChecked).commit())
					OnSettingsUpdateXposed();
			}
		});
		
		RelativeLayout lowBatteryModeContainer = (RelativeLayout)findViewById(R.id.lowbatterymode_container);
		lowBatteryModeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LowBatteryModeActivity.class));
			}
		});
		
		final Switch lowBatteryModeSwitch = (Switch)findViewById(R.id.mainactivity_switch_lowbatterymode);
		lowBatteryModeSwitch.setChecked(sharedPreferences.getBoolean("lowBatteryMode", false));
		boolean canWrite = true;
		
		// On API 23 and later the switch is forced off while the app lacks write-settings
		// permission. This runs before the listener is attached, so it triggers no listener call.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!Settings.System.canWrite(getApplicationContext()))
			{
				canWrite = false;
				lowBatteryModeSwitch.setChecked(false);
			}
		}
		
		// The permission state is captured once here, so a permission granted later in the system
		// screen is seen only when this activity is created again.
		final boolean finalCanWrite = canWrite;
		
		lowBatteryModeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(Switch aSwitch, boolean isChecked)
			{
				if (!finalCanWrite)
				{
					lowBatteryModeSwitch.setChecked(false);
					// setChecked(false) calls this listener again, so only the turn on opens the
					// system screen.
					if (isChecked)
						launchWriteSystemSettingsActivity();
				}
				
				// With permission, a successful save starts MonitorService when the switch turns
				// on (unless it is running) and stops it when the switch turns off.
				if (finalCanWrite && sharedPreferences.edit().putBoolean("lowBatteryMode", isChecked).commit())
				{
					if (isChecked)
					{
						if (!MonitorService.isInstanceCreated())
							startService(new Intent(MainActivity.this, MonitorService.class));
					}
					else
					{
						stopService(new Intent(MainActivity.this, MonitorService.class));
					}
				}
			}
		});
		
		// Shown whenever isModuleEnabled returns false. The OK button does nothing beyond closing
		// the dialog.
		if (!isModuleEnabled())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Power Nap is currently not enabled in Xposed. Please enable it.").setTitle("Xposed Module Not Enabled");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Opens the system write-settings screen for the package named in the URI. The action exists
	 * only from API 23, and this method is reached only after canWrite was found false there.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void launchWriteSystemSettingsActivity()
	{
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:net.example.powernap"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Tracking makes the framework deliver onKeyLongPress for this key. Only the first
			// down event (repeat count 0) arms shortPress. Returning true consumes volume down, so
			// the system does not change the volume itself.
			event.startTracking();
			if (event.getRepeatCount() == 0)
				shortPress = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return(result);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// shortPress is still set only if no long press cleared it. In that case the ring
			// stream is lowered one step, with the volume panel shown and a sound played.
			if (shortPress)
			{
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.STREAM_RING, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			}
			
			shortPress = false;
		}
		else
			result = super.onKeyUp(keyCode, event);
		
		return(result);
	}
	
	/**
	 * Long press of volume down toggles debug mode.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent)
	{
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Clearing shortPress stops the following key up from also lowering the volume.
			shortPress = false;
			final SharedPreferences sharedPreferences = Preferences.getSharedPreferences(this);
			// The new value is the inverse of the stored one, and false when absent. The toast
			// shows it before the write, and DebugModeToggled runs only if the commit succeeds.
			boolean enableDebug = !sharedPreferences.getBoolean("debug", false);
			Toast.makeText(getApplicationContext(), "Debug Mode enabled? " + enableDebug, Toast.LENGTH_SHORT).show();
			
			if (sharedPreferences.edit().putBoolean("debug", enableDebug).commit())
				DebugModeToggled();
		}
		else
			result = super.onKeyLongPress(keyCode, keyEvent);
		
		return(result);
	}
	
	public static void OnSettingsUpdateXposed()
	{
	
	}
	
	public void DebugModeToggled()
	{
	
	}
}
