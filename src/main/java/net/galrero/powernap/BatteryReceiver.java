package net.galrero.powernap;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * BatteryReceiver is the actual logic for Power Nap. Its job is to respond when
 * the device enters low battery level to reduce power usage.
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = Preferences.getSharedPreferences(context);

        // This is the master switch: when it is off, every broadcast is ignored, including power
        // connected, so nothing is restored.
        if (settings.getBoolean("lowBatteryMode", false)) {

            int activationLevel = settings.getInt("lowBatteryModeActivationLevel", 20);

            switch (intent.getAction()) {

                // Battery level changed
                case Intent.ACTION_BATTERY_CHANGED:

                    // The raw level is compared as-is. Like the disconnect case below, any level
                    // at or below the threshold activates, so a level that skips past it between
                    // broadcasts still does.
                    int batteryPercentage = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                    // If battery level is at or below the activation level, the phone is not
                    // charging and low battery mode isn't active yet
                    if (batteryPercentage <= activationLevel && !isDeviceCharging(context)
                            && !settings.getBoolean("lowBatteryModeActive", false)) {

                        // Needs a 'Changed' flag set here, or the saved settings will never be
                        // restored.
                        lowBatteryModeActivate(context, settings);
                    }

                    break;

                // AC power disconnected: apply Power Nap settings
                case Intent.ACTION_POWER_DISCONNECTED:

                    batteryPercentage = getBatteryPercentage(context);

                    // Unplugging at any level at or below the threshold activates. A failed read
                    // returns -1, which also passes this test.
                    if (batteryPercentage <= activationLevel
                            && !settings.getBoolean("lowBatteryModeActive", false)) {

                        lowBatteryModeActivate(context, settings);
                    }

                    break;

                // AC power connected: reverse changes made by Power Nap
                case Intent.ACTION_POWER_CONNECTED:

                    // Connecting the charger at any level restores the changes.
                    if (settings.getBoolean("lowBatteryModeActive", false)) {

                        lowBatteryModeDeactivate(context, settings);
                    }

                    break;
            }
        }
    }

    /**
     * lowBatteryModeActivate applies Power Nap settings to the device.
     */
    void lowBatteryModeActivate(Context context, SharedPreferences settings) {

        // Display a notification so the user knows Power Nap is on
        showNotification(context);

        // If any Settings.System.getInt here throws, the remaining steps and the
        // lowBatteryModeActive flag are skipped. The notification has already been shown.
        try {

            if (settings.getBoolean("screenBrightness", false)) {
                int currentBrightnessLevel = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);

                // Get current brightness mode (auto or manual)
                int currentBrightnessMode = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);

                // Save the current screen brightness settings in case we need to change back.
                SharedPreferences.Editor editor = settings.edit();
                // Save the prior values before changing anything. lowBatteryModeDeactivate
                // restores them only while screenBrightnessChanged is true.
                editor.putInt("previousScreenBrightnessLevel", currentBrightnessLevel);
                editor.putInt("previousScreenBrightnessMode", currentBrightnessMode);
                editor.putBoolean("screenBrightnessChanged", true);
                editor.apply();

                // Get the brightness level that the user set in settings
                int newBrightnessLevel = settings.getInt(
                        "screenBrightnessLevel",
                        currentBrightnessLevel);

                // Brightness is applied through BrightnessActivity. The mode is forced to manual
                // because a manual level is what gets applied.
                changeBrightness(context, newBrightnessLevel, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            if (settings.getBoolean("screenTimeout", false)) {
                int currentTimeout = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT);

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("previousScreenTimeout", currentTimeout);
                editor.putBoolean("screenTimeoutChanged", true);
                editor.apply();

                // Defaults to 60000 ms when no length was chosen.
                Settings.System.putInt(
                        context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        settings.getInt("screenTimeoutLength", 60000));
            }

            if (settings.getBoolean("autoSyncOff", false)) {
                boolean autoSyncEnabled = ContentResolver.getMasterSyncAutomatically();

                // The flag is set only if sync was actually on, so deactivation never turns on
                // something the user had off. The same rule applies to Wi-Fi, mobile data,
                // Bluetooth and haptics below.
                if (autoSyncEnabled) {
                    ContentResolver.setMasterSyncAutomatically(false);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("autoSyncOffChanged", true);
                    editor.apply();
                }
            }

            if (settings.getBoolean("wiFiOff", false)) {
                WifiManager wifiManager =
                        (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                boolean isWiFiEnabled = wifiManager.isWifiEnabled();

                if (isWiFiEnabled) {
                    wifiManager.setWifiEnabled(false);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("wiFiOffChanged", true);
                    editor.apply();
                }
            }

            if (settings.getBoolean("mobileDataOff", false)) {

                ConnectivityManager conMgr = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // Stays false if the reflective call fails, so mobile data is then left alone and
                // no flag is set.
                boolean mobileDataEnabled = false;

                try {
                    // The runtime class is used, and getDeclaredMethod finds only methods declared
                    // directly on that class.
                    Class<?> conMgrClass = conMgr.getClass();
                    Method getMobileDataEnabledMethod = conMgrClass
                            .getDeclaredMethod("getMobileDataEnabled");
                    getMobileDataEnabledMethod.setAccessible(true); // Make the method callable
                    // get the setting for "mobile data"
                    mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(conMgr);
                } catch (Exception ignored) {
                }

                if (mobileDataEnabled) {

                    changeMobileDataConnection(context, false);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("mobileDataOffChanged", true);
                    editor.apply();
                }
            }

            if (settings.getBoolean("bluetoothOff", false)) {
                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                boolean isBluetoothEnabled = bluetooth.isEnabled();

                if (isBluetoothEnabled) {
                    bluetooth.disable();

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("bluetoothOffChanged", true);
                    editor.apply();
                }
            }

            if (settings.getBoolean("vibrateOnTouchOff", false)) {
                // A missing setting reads as 1, meaning haptic feedback counts as enabled.
                int vibrateOnTouch = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
                boolean hapticFeedbackEnabled = vibrateOnTouch != 0;

                if (hapticFeedbackEnabled) {
                    Settings.System.putInt(
                            context.getContentResolver(),
                            Settings.System.HAPTIC_FEEDBACK_ENABLED,
                            0);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("vibrateOnTouchOffChanged", true);
                    editor.apply();
                }
            }

            // Remember that we are in low battery mode
            SharedPreferences.Editor editor = settings.edit();
            // Set even when no individual option is enabled, so the next connect at or below the
            // threshold still runs deactivation.
            editor.putBoolean("lowBatteryModeActive", true);
            editor.apply();

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method reverses the changes made from lowBatteryModeActivate. For instance, it brings
     * the screen timeout back up to what it was before we changed it, bring Wifi and/or Bluetooth
     * back on, etc.
     */
    @SuppressWarnings("deprecation")
    void lowBatteryModeDeactivate(Context context, SharedPreferences settings) {

        // Each step runs only if activation set its flag, and clears that flag afterwards. A
        // second call therefore does nothing except rewrite lowBatteryModeActive.
        if (settings.getBoolean("screenBrightnessChanged", false)) {
            // The defaults 255 and manual apply only if the flag exists without its saved values.
            int newLevel = settings.getInt("previousScreenBrightnessLevel", 255);
            int newMode = settings.getInt("previousScreenBrightnessMode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            changeBrightness(context, newLevel, newMode);
            settings.edit().putBoolean("screenBrightnessChanged", false).apply();
        }

        if (settings.getBoolean("screenTimeoutChanged", false)) {
            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    settings.getInt("previousScreenTimeout", 60000));

            settings.edit().putBoolean("screenTimeoutChanged", false).apply();
        }

        if (settings.getBoolean("autoSyncOffChanged", false)) {
            // Turns sync on unconditionally, since the flag was only set when sync had been on.
            ContentResolver.setMasterSyncAutomatically(true);
            settings.edit().putBoolean("autoSyncOffChanged", false).apply();
        }

        if (settings.getBoolean("wiFiOffChanged", false)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
            settings.edit().putBoolean("wiFiOffChanged", false).apply();
        }

        if (settings.getBoolean("mobileDataOffChanged", false)) {
            changeMobileDataConnection(context, true);
            settings.edit().putBoolean("mobileDataOffChanged", false).apply();
        }

        if (settings.getBoolean("bluetoothOffChanged", false)) {
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            bluetooth.enable();
            settings.edit().putBoolean("bluetoothOffChanged", false).apply();
        }

        if (settings.getBoolean("vibrateOnTouchOffChanged", false)) {
            // Writes 1 rather than the exact prior value. The flag was only set when the prior
            // value was nonzero.
            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    1);

            settings.edit().putBoolean("vibrateOnTouchOffChanged", false).apply();
        }

        // Remember that we are no longer in low battery mode
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("lowBatteryModeActive", false);
        editor.apply();
    }

    /**
     * Returns the raw EXTRA_LEVEL from the sticky ACTION_BATTERY_CHANGED broadcast, or -1 if it
     * cannot be read.
     */
    int getBatteryPercentage(Context context) {

        // Get battery life percentage
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Passing null instead of a BroadcastReceiver just returns the current sticky
        // battery intent without registering anything
        Intent batteryChangedIntent;

        try {
            batteryChangedIntent = context.registerReceiver(null, ifilter);
        } catch (ReceiverCallNotAllowedException ex) {
            // Registering from this context isn't allowed; use the application context instead.
            batteryChangedIntent = context.getApplicationContext().registerReceiver(null, ifilter);
        }

        try {
            // If both registerReceiver calls return null, the resulting NullPointerException is
            // caught and -1 is returned.
            return batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        } catch (Exception ignored) {}
        return -1;
    }

    boolean isDeviceCharging(Context context) {

        Intent batteryChangedIntent;

        try {
            batteryChangedIntent = context.registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (ReceiverCallNotAllowedException ex) {
            batteryChangedIntent = context.getApplicationContext().registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        try {
            int plugged = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // AC, USB and wireless count as charging. Any other plugged value, including -1 for
            // a missing extra, reads as not charging.
            return plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Screen brightness cannot be changed directly from the background. Therefore, we start
     * BrightnessActivity, which only opens up for a moment to change the brightness, then
     * finishes right away.
     * @param newMode Mode = 0 is for MANUAL brightness, mode = 1 is for AUTOMATIC brightness
     */
    void changeBrightness(Context context, int newLevel, int newMode) {
        Intent intent = new Intent(context, BrightnessActivity.class);
        intent.setAction("net.galrero.powernap.CHANGE_BRIGHTNESS_ACTION");
        intent.putExtra("brightnessLevel", newLevel);
        intent.putExtra("brightnessMode", newMode);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
        // non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
        // overridePendingTransition exists only on Activity, so it is skipped when called from a
        // receiver.
        if (context instanceof Activity) {
            ((Activity)context).overridePendingTransition(0, 0); // disable animation
        }
    }

    /**
     * Displays a notification to tell the user that low battery mode is now activated
     */
    void showNotification(Context context) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.icon_app))
                        .setContentTitle("Low Battery Mode")
                        .setContentText("Low battery mode has been activated.")
                        .setTicker("Low battery mode has been activated."); // shows briefly on statusbar

        Intent resultIntent = new Intent(context, LowBatteryModeActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(LowBatteryModeActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same PendingIntent on
        // every activation.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Make the notification priority above the default, so it pops
        // up when the status bar is displayed
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // The fixed id 0 makes repeated activations replace one notification instead of stacking
        // new ones.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Builds a root shell command of the form "su -c service call phone <code> [i32 <subId>] i32
     * <1|0>". exec is not waited on, and a failure such as missing su is silently ignored.
     */
    public void changeMobileDataConnection(Context context, boolean enable){

        try {

            StringBuilder sb = new StringBuilder();
            // root required
            sb.append("su -c ");
            sb.append("service call phone ");
            sb.append(getTransactionCode(context) + " ");
            int subscriberId = 0;

            // The subscription argument is added only on API 22 and later. It uses the first
            // active subscription and stays 0 when none is active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
                if (mSubscriptionManager.getActiveSubscriptionInfoCount() > 0) {
                    SubscriptionInfo subInfo =
                            mSubscriptionManager.getActiveSubscriptionInfoList().get(0);
                    subscriberId = subInfo.getSubscriptionId();
                }
                sb.append("i32 ");
                sb.append(subscriberId + " ");
            }
            sb.append("i32 ");
            // 1 enables mobile data and 0 disables it.
            sb.append(enable ? "1": "0");
            sb.append("\n");

            Runtime.getRuntime().exec(sb.toString());

        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Reads the transaction code reflectively from the class that declares the ITelephony stub's
     * class. If that fails, it falls back by SDK level; below 21 it returns an empty string, and
     * the command then carries no code.
     */
    private String getTransactionCode(Context context) {

        try {
            final TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            final Class<?> mTelephonyClass = mTelephonyManager.getClass();
            final Method mTelephonyMethod = mTelephonyClass.getDeclaredMethod("getITelephony");
            mTelephonyMethod.setAccessible(true);
            final Object mTelephonyStub = mTelephonyMethod.invoke(mTelephonyManager);
            final Class<?> mTelephonyStubClass = mTelephonyStub.getClass();
            final Class<?> declaringClass = mTelephonyStubClass.getDeclaringClass();
            // The field is static, so getInt is called with null as the instance.
            final Field field = declaringClass.getDeclaredField("TRANSACTION_setDataEnabled");
            field.setAccessible(true);
            return String.valueOf(field.getInt(null));
        } catch (Exception e) {
            // The "TRANSACTION_setDataEnabled" field is not available, or named
            // differently in the current API level, so fall back to known codes
            if (Build.VERSION.SDK_INT >= 22)
                return "86";
            else if (Build.VERSION.SDK_INT == 21)
                return "83";
            else
                return "";
        }
    }


}
