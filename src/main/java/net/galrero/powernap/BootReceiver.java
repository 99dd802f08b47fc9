package net.galrero.powernap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * This BroadcastReceiver starts the MonitorService when the phone is booted, if low battery
 * mode is enabled (self-explanatory).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = Preferences.getSharedPreferences(context);
        // Only the lowBatteryMode switch is checked, so MonitorService starts at boot whether or
        // not low battery mode was active.
        if (settings.getBoolean("lowBatteryMode", false)) {
            context.startService(new Intent(context, MonitorService.class));
        }
    }
}
