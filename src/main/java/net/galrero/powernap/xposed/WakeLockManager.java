/*
 * Runs as an Xposed module that, in the system framework process, hooks alarm dispatch, wakelock
 * acquisition and service start, and in the app's own process hooks its settings callbacks. Each
 * system hook gets a Context from the hooked service, registers a screen-on receiver once, and
 * acts only while isEnabled holds (screen off, endurance mode on, battery at or below the
 * threshold, and not charging unless allowed). isWhitelisted then decides each request from the
 * saved whitelist, the per-app settings and the built-in lists. Blocked wakelocks and services get
 * a null result so the original method is skipped, and blocked alarms are removed from the trigger
 * list. Every allow or block decision is recorded through StatsHelper, and stats are saved on each
 * screen-on broadcast.
 */
package net.galrero.powernap.xposed;

import android.app.ActivityManager;
import android.app.AndroidAppHelper;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.WorkSource;
import android.view.Display;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.galrero.powernap.AddApplicationsActivity;
import net.galrero.powernap.ApplicationSettingsActivity;
import net.galrero.powernap.Database.StatsHelper;
import net.galrero.powernap.Preferences;

/**
 * Implements both hook interfaces. The static fields below are per process, so the system
 * framework process and the app process each keep their own whitelist, settings map and receiver
 * flag.
 */
public class WakeLockManager implements IXposedHookLoadPackage, IXposedHookZygoteInit {
    private static final String TAG = "[Power Nap] ";
    /**
     * Set once by registerReceiverIfNeeded and never cleared, so at most one screen-on receiver is
     * registered per process.
     */
    public static boolean mRegisteredReceiver = false;
    /**
     * Null until first loaded. isWhitelisted replaces it on every call from the "whitelist"
     * preference, and in the app process the XposedWhitelistSaved hook also replaces it. It is
     * replaced as a whole rather than edited in place.
     */
    public static List<AddApplicationsActivity.AppInfo> mWhitelist = null;
    /**
     * Keyed by full package name. It is only replaced when the "appSettings" preference is
     * non-empty, so an empty preference keeps whatever map was loaded before.
     */
    public static Map<String, ApplicationSettingsActivity.AppSettings> mAppSettingsList = new HashMap<>();

    // Default whitelist of apps/services
    public static List<String> mDefaultWhitelist =
            new ArrayList<>(Arrays.asList("com.htc.android.worldclock",
                    "com.sec.android.app.clockpackage",
                    "com.samsung.sec.android.clockpackage",
                    "com.motorola.blur.alarmclock",
                    "zte.com.cn.alarmclock",
                    "com.google.android.deskclock",
                    "com.lge.clock",
                    "com.sonyericsson.organizer",
                    "com.cyanogenmod.lockclock",
                    "com.google.android.calendar",
                    "com.android",
                    "com.google.android.mms",
                    "com.cyngn.keyguard",
                    "com.htc.lockscreen",
                    "com.lsdroid.cerberus",
                    "net.example.powernap",
                    "com.google.android.syncadapters",
                    "eu.chainfire.supersu",
                    "ch.bitspin.timely",
                    "com.oasisfeng.greenify",
                    "com.google.android.gsf.login",
                    "1013"));
    /**
     * Matched by exact name through List.contains, so entries that contain asterisks must equal
     * the tag literally and are not treated as patterns. handleWakeLockAcquire consults this list
     * only for non-sync/job tags, and only after isWhitelisted has refused.
     */
    public static final List<String> mSystemWakeLocks =
            Arrays.asList("GsmConnection",
                    "GsmInboundSmsHandler",
                    "AlarmClock",
                    "ActivityManager-Sleep",
                    "WifiSuspend",
                    "GCM_CONN",
                    "GOOGLE_C2DM",
                    "*net_scheduler*",
                    "PowerUI",
                    "AudioMix",
                    "SyncManagerHandleSyncAlarm",
                    "wake:com.google.android.gms/.wearable.service.GcmIntentService",
                    "DreamManagerService",
                    "android.media.MediaPlayer",
                    "mVolumeLongKeyWakeLock",
                    "ProximityWakeLock",
                    "*alarm*",
                    "*vibrator*");
    /**
     * Alarm names are an Intent action or a short component string. They are matched by exact
     * equality in handleAlarm, after the whitelist check fails.
     */
    public static final List<String> mSystemAlarms =
            Arrays.asList("android.intent.action.TIME_TICK",
                    "com.google.android.gms.reminders.POST_NOTIFICATION",
                    "com.android.server.task.controllers.BatteryController.ACTION_CHARGING_STABLE",
                    "com.google.android.intent.action.GCM_RECONNECT",
                    "com.google.android.intent.action.SEND_IDLE",
                    "com.google.android.intent.action.MCS_HEARTBEAT");

    /**
     * Entries use the ComponentName.flattenToShortString form ("package/.Class"), the same form
     * handleServiceStart builds, so they compare directly with List.contains.
     */
    public static final List<String> mSystemServices =
            Arrays.asList("com.google.android.gms/.gcm.GcmService",
                    "com.google.android.gms/.gcm.GcmRegisterService",
                    "com.google.android.gms/.mdm.services.GcmReceiverService",
                    "com.google.android.gms/.wearable.service.GcmIntentService",
                    "com.google.android.gms/.deviceconnection.service.DeviceConnectionServiceBroker",
                    "com.google.android.gms/com.google.android.location.internal.GoogleLocationManagerService");

    /**
     * Loads the module preferences once in the zygote with no Context. Later calls supply the
     * current application's context.
     */
    @Override
    public void initZygote(StartupParam startupParam) throws Throwable {
        Preferences.getXSharedPreferences(null);
    }

    /**
     * Routes by the loading package: "android" gets the three system hooks, and the app's own
     * package gets the settings hooks. Only Exception subclasses are caught here. A
     * NoSuchMethodError that a try-method does not catch itself is an Error and passes through.
     */
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        try {
            if (lpparam.packageName.equals("android")) {
                // Hooks are installed in this order. An exception in an earlier one skips the
                // later ones and their success log.
                hookAlarms(lpparam);
                hookWakeLocks(lpparam);
                hookServices(lpparam);
                DebugLog(TAG + "Hooked into Android System.");
            } else if (lpparam.packageName.equals("net.example.powernap"))
            {
                hookSelf(lpparam);
                DebugLog(TAG + "Hooked into self.");
            }
        } catch (Exception e) {
            XposedBridge.log(TAG + e);
        }
    }

    /**
     * Replaces isModuleEnabled so it always returns true, which lets the UI see the module as
     * active. The other hooks run before the app's callbacks and reload XSharedPreferences, so
     * this process reads the values the app has just saved.
     */
    public void hookSelf(XC_LoadPackage.LoadPackageParam lpparam) {
        //Hook isModuleEnabled
        XposedHelpers.findAndHookMethod("net.galrero.powernap.MainActivity", lpparam.classLoader, "isModuleEnabled",
                XC_MethodReplacement.returnConstant(true));

        //Hook XposedWhitelistSaved
        XposedHelpers.findAndHookMethod("net.galrero.powernap.AddApplicationsActivity",
                lpparam.classLoader, "XposedWhitelistSaved", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        // Reloading first makes the following getString read the freshly written
                        // file rather than the cached copy.
                        Preferences.reloadXSharedPreferences();
                        String whitelistJson = Preferences.getXSharedPreferences(getContext()).getString("whitelist", "");
                        // An empty string means nothing is saved. The previous mWhitelist is then
                        // left as it was, and only a failure line is logged.
                        if (!whitelistJson.equals("")) {
                            Type listType = new TypeToken<List<AddApplicationsActivity.AppInfo>>() {
                            }.getType();
                            // Gson builds an ArrayList of AppInfo from the JSON array. This
                            // updates only this process's copy; the system process reloads its own
                            // copy inside isWhitelisted.
                            mWhitelist = new Gson().fromJson(whitelistJson, listType);

                            XposedBridge.log(TAG + "Whitelist updated. Count: " + mWhitelist.size());
                        } else {
                            XposedBridge.log(TAG + "Couldn't update whitelist!");
                        }
                    }
                });

        //Hook OnSettingsUpdateXposed
        XposedHelpers.findAndHookMethod("net.galrero.powernap.MainActivity", lpparam.classLoader, "OnSettingsUpdateXposed"
                , new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        // Only refreshes the cached preferences. The values are read later, when
                        // the next hook calls isEnabled or isWhitelisted.
                        Preferences.reloadXSharedPreferences();
                    }
                });

        //Hook DebugModeToggled
        XposedHelpers.findAndHookMethod("net.galrero.powernap.MainActivity", lpparam.classLoader, "DebugModeToggled",
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        Preferences.reloadXSharedPreferences();
                        // Logs the reloaded value whether or not debug mode is on, so the toggle
                        // is always visible in the Xposed log.
                        XposedBridge.log(TAG + "Debug mode toggled to: " + Preferences.getXSharedPreferences(getContext()).getBoolean("debug", false));
                    }
                });

        //Hook OnAppSettingsSaved
        XposedHelpers.findAndHookMethod("net.galrero.powernap.ApplicationSettingsActivity",
                lpparam.classLoader, "OnAppSettingsSaved", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        Preferences.reloadXSharedPreferences();
                        // The stored JSON is an object keyed by package name and is decoded into a
                        // HashMap of AppSettings.
                        String appSettingsJson = Preferences.getXSharedPreferences(getContext()).getString("appSettings", "");
                        if (!appSettingsJson.equals("")) {
                            Type listType = new TypeToken<HashMap<String, ApplicationSettingsActivity.AppSettings>>() {
                            }.getType();
                            mAppSettingsList = new Gson().fromJson(appSettingsJson, listType);
                        }

                        // This runs even when the JSON was empty, so the count then reports the
                        // map that was kept from before.
                        XposedBridge.log(TAG + "App settings updated. " + mAppSettingsList.size() + " apps in list.");
                    }
                });
    }

    /**
     * API 17 and up uses ActiveServices, and API 14 to 16 uses ActivityManagerService. Anything
     * older only logs that it is unsupported, and services are left unfiltered.
     */
    private void hookServices(XC_LoadPackage.LoadPackageParam lpparam) {
        boolean servicesHooked = false;

        if (Build.VERSION.SDK_INT >= 17) {
            try17to21ServiceHook(lpparam);
            servicesHooked = true;
        } else if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 16) {
            try14To16ServiceHook(lpparam);
            servicesHooked = true;
        }

        if (!servicesHooked) {
            XposedBridge.log(TAG + "Unsupported Android version while trying to hook services.");
        }
    }

    /**
     * Tries the six-argument startServiceLocked first. If that signature is absent, it tries the
     * seven-argument variant that ends with a Context. If both are missing, the second
     * NoSuchMethodError propagates to handleLoadPackage.
     */
    private void try17to21ServiceHook(final XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            XposedHelpers.findAndHookMethod("com.android.server.am.ActiveServices", lpparam.classLoader, "startServiceLocked",
                    "android.app.IApplicationThread",
                    Intent.class,
                    String.class,
                    int.class, // callingPid
                    int.class, // callingUid
                    int.class, // userId
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            // In both signatures args[1] is the Intent. handleServiceStart also
                            // reads args[3] as the calling pid and args[4] as the calling uid,
                            // which match the positions in both lists.
                            Intent intent = (Intent) param.args[1];

                            handleServiceStart(param, intent);
                        }
                    }
            );
        } catch (NoSuchMethodError e) {
            XposedBridge.log(TAG + "Trying alternative service hook.");

            XposedHelpers.findAndHookMethod("com.android.server.am.ActiveServices", lpparam.classLoader, "startServiceLocked",
                    "android.app.IApplicationThread",
                    Intent.class,
                    String.class,
                    int.class,
                    int.class,
                    int.class,
                    Context.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            Intent intent = (Intent) param.args[1];

                            handleServiceStart(param, intent);
                        }
                    }
            );
        }
    }

    /**
     * The older ActivityManagerService signature keeps the Intent at index 1 and the pid and uid
     * at 3 and 4, so the same handler applies unchanged.
     */
    private void try14To16ServiceHook(final XC_LoadPackage.LoadPackageParam lpparam) {
        XposedHelpers.findAndHookMethod("com.android.server.am.ActivityManagerService", lpparam.classLoader, "startServiceLocked",
                "android.app.IApplicationThread",
                Intent.class,
                String.class,
                int.class,
                int.class,
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        Intent intent = (Intent) param.args[1];

                        handleServiceStart(param, intent);
                    }
                }
        );
    }

    /**
     * Decides whether a service start may proceed. A null intent, or one without an explicit
     * component, is left alone. Otherwise the caller's package (from its uid) and its process name
     * (from its pid) are resolved, and the start is allowed by whitelist, by the built-in service
     * list or by a "system" process, or else it is cancelled.
     */
    private void handleServiceStart(XC_MethodHook.MethodHookParam param, Intent serviceIntent) {
        Context context = getContext(param);
        // The receiver is registered before the enabled check, so stats saving is set up even
        // while filtering is inactive.
        registerReceiverIfNeeded(context);

        if (isEnabled(context)) {
            if (serviceIntent != null) {
                if (serviceIntent.getComponent() != null) {
                    // The short form, such as "com.example/.SyncService", is the format used by
                    // both mSystemServices and the per-app wakelock patterns.
                    String serviceName = serviceIntent.getComponent().flattenToShortString();

                    if (serviceName != null) {
                        int callingUid = (Integer)param.args[4];
                        String packageName = UIdToPackageName(context, callingUid);

                        int pId = (Integer)param.args[3];
                        String processName = "";
                        // Finds the caller's process by pid among the running processes. If no
                        // process matches, processName stays "".
                        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
                            if (runningAppProcessInfo.pid == pId) {
                                try {
                                    // Keeps the part before ':', so a process named
                                    // "com.example:remote" becomes "com.example".
                                    processName = runningAppProcessInfo.processName.split(":")[0];
                                } catch (Exception e) {

                                }
                            }
                        }

                        DebugLog(TAG + "Encountered service: " + serviceName + ", package name: " + packageName
                                + ", process: " + processName + ", UID: " + callingUid);

                        // Tried first when the process name differs from the uid's package, for
                        // example when a shared uid runs several packages. An empty processName
                        // also differs, but isWhitelisted returns false at once for empty data, so
                        // control falls to the service-name check.
                        if (!processName.equals(packageName) && isWhitelisted(packageName, processName)) {
                            XposedBridge.log(TAG + "Allowed service with process: " + processName);

                            StatsHelper.getInstance().getAppPackage(packageName).UpdateServiceStat(serviceName, false);
                        } else if (isWhitelisted(packageName, serviceName)) {
                            XposedBridge.log(TAG + "Allowed service: " + serviceName);

                            StatsHelper.getInstance().getAppPackage(packageName).UpdateServiceStat(serviceName, false);
                        } else {
                            // A listed system service, or a caller whose process is named
                            // "system", is allowed even when it is not whitelisted.
                            if (mSystemServices.contains(serviceName) || (processName.equals("system")))
                            {
                                XposedBridge.log(TAG + "Allowed system service: " + serviceName);
                                StatsHelper.getInstance().getAppPackage(packageName).UpdateServiceStat(serviceName, false);
                            } else {
                                // Setting a result in a before-hook skips the original
                                // startServiceLocked, and null is returned in its place.
                                param.setResult(null);

                                // The second argument marks the event as blocked (true) or allowed
                                // (false) in the per-package stats.
                                StatsHelper.getInstance().getAppPackage(packageName).UpdateServiceStat(serviceName, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the hook set by API level: 21 and up, 19 to 20, 17 to 18, and 15 to 16. Other levels
     * only log that they are unsupported.
     */
    private void hookWakeLocks(XC_LoadPackage.LoadPackageParam lpparam) {
        boolean wakeLocksHooked = false;

        if (Build.VERSION.SDK_INT >= 21) {
            try21WakeLockHook(lpparam);
            wakeLocksHooked = true;
        } else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            try19to20WakeLockHook(lpparam);
            wakeLocksHooked = true;
        } else if (Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT <= 18) {
            try17To18WakeLockHook(lpparam);
            wakeLocksHooked = true;
        } else if (Build.VERSION.SDK_INT >= 15 && Build.VERSION.SDK_INT <= 16) {
            try15To16WakeLockHook(lpparam);
            wakeLocksHooked = true;
        }

        if (!wakeLocksHooked) {
            XposedBridge.log(TAG + "Unsupported Android version while trying to hook WakeLocks.");
        }
    }

    /**
     * For this signature the tag is at index 2, the package name at 3 and the uid at 6, matching
     * the parameter list above.
     */
    private void try21WakeLockHook(XC_LoadPackage.LoadPackageParam lpparam) {
        XposedHelpers.findAndHookMethod("com.android.server.power.PowerManagerService", lpparam.classLoader,
                "acquireWakeLockInternal",
                IBinder.class,
                int.class,
                String.class,
                String.class,
                WorkSource.class,
                String.class,
                int.class,
                int.class,
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        String wakeLockName = (String) param.args[2];
                        String packageName = (String)param.args[3];
                        int uId = (int)param.args[6];

                        handleWakeLockAcquire(param, wakeLockName, packageName, uId);
                    }
                }
        );
        // Before a work-source update runs, checks that the lock's binder is still in mWakeLocks
        // and skips the update if not. If the update method is missing, "android" is added to the
        // default whitelist instead. That works because mDefaultWhitelist is a growable ArrayList
        // copy, not the fixed Arrays.asList list.
        try {
            XposedHelpers.findAndHookMethod("com.android.server.power.PowerManagerService", lpparam.classLoader,
                    "updateWakeLockWorkSourceInternal",
                    IBinder.class,
                    WorkSource.class,
                    String.class,
                    int.class, // callingUid
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            boolean found = false;
                            // Elements are read reflectively through their "mLock" field, so the
                            // declared element type is not relied on.
                            ArrayList<PowerManager.WakeLock> mWakeLocks = (ArrayList<PowerManager.WakeLock>) XposedHelpers.getObjectField(param.thisObject, "mWakeLocks");
                            for (int i = 0; i < mWakeLocks.size(); i++) {
                                IBinder lock = (IBinder) XposedHelpers.getObjectField(mWakeLocks.get(i), "mLock");
                                // Uses reference identity, because the binder passed in is the
                                // same object stored with the active lock.
                                if (lock == param.args[0])
                                    found = true;
                            }

                            if (!found) {
                                XposedBridge.log(TAG + "System tried to update inactive wakelock, returning null.");
                                param.setResult(null);
                            }
                        }
                    });
        } catch (NoSuchMethodError e) {
            XposedBridge.log(TAG + "updateWakeLockWorkSourceInternal method not found. Adding Android System to internal whitelist.");
            mDefaultWhitelist.add("android");
        }
    }

    /**
     * The API 19 to 20 signature has no history-tag string, so the uid moves to index 5. The tag
     * and package name stay at 2 and 3.
     */
    private void try19to20WakeLockHook(XC_LoadPackage.LoadPackageParam lpparam) {
        XposedHelpers.findAndHookMethod("com.android.server.power.PowerManagerService", lpparam.classLoader,
                "acquireWakeLockInternal",
                IBinder.class,
                int.class,
                String.class,
                String.class,
                WorkSource.class,
                int.class,
                int.class,
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        String wakeLockName = (String) param.args[2];
                        String packageName = (String)param.args[3];
                        int uId = (int)param.args[5];

                        handleWakeLockAcquire(param, wakeLockName, packageName, uId);
                    }
                }

        );
        try {
            XposedHelpers.findAndHookMethod("com.android.server.power.PowerManagerService", lpparam.classLoader,
                    "updateWakeLockWorkSourceInternal",
                    IBinder.class,
                    WorkSource.class,
                    String.class,
                    int.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            boolean found = false;
                            ArrayList<PowerManager.WakeLock> mWakeLocks = (ArrayList<PowerManager.WakeLock>) XposedHelpers.getObjectField(param.thisObject, "mWakeLocks");
                            for (int i = 0; i < mWakeLocks.size(); i++) {
                                IBinder lock = (IBinder) XposedHelpers.getObjectField(mWakeLocks.get(i), "mLock");
                                if (lock == param.args[0])
                                    found = true;
                            }

                            if (!found) {
                                XposedBridge.log(TAG + "System tried to update inactive wakelock, returning null.");
                                param.setResult(null);
                            }
                        }
                    });
        } catch (NoSuchMethodError e) {
            XposedBridge.log(TAG + "updateWakeLockWorkSourceInternal method not found. Adding Android System to internal whitelist.");
            mDefaultWhitelist.add("android");
        }
    }

    /**
     * The API 17 to 18 signature has no package argument, so "" is passed and
     * handleWakeLockAcquire relies on the uid (index 4) to name the package.
     */
    private void try17To18WakeLockHook(XC_LoadPackage.LoadPackageParam lpparam) {
        XposedHelpers.findAndHookMethod("com.android.server.power.PowerManagerService", lpparam.classLoader,
                "acquireWakeLockInternal",
                IBinder.class,
                int.class,
                String.class,
                WorkSource.class,
                int.class,
                int.class,
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        String wakeLockName = (String)param.args[2];
                        int uId = (int)param.args[4];
                        String packageName = "";

                        handleWakeLockAcquire(param, wakeLockName, packageName, uId);
                    }
                }
        );
        // On these versions the update method takes only the binder and the WorkSource. The
        // inactive-lock check is otherwise the same as on newer APIs.
        try {
            XposedHelpers.findAndHookMethod("com.android.server.power.PowerManagerService", lpparam.classLoader,
                    "updateWakeLockWorkSourceInternal",
                    IBinder.class,
                    WorkSource.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            boolean found = false;
                            ArrayList<PowerManager.WakeLock> mWakeLocks = (ArrayList<PowerManager.WakeLock>) XposedHelpers.getObjectField(param.thisObject, "mWakeLocks");
                            for (int i = 0; i < mWakeLocks.size(); i++) {
                                IBinder lock = (IBinder) XposedHelpers.getObjectField(mWakeLocks.get(i), "mLock");
                                if (lock == param.args[0])
                                    found = true;
                            }

                            if (!found) {
                                XposedBridge.log(TAG + "System tried to update inactive wakelock, returning null.");
                                param.setResult(null);
                            }
                        }
                    });
        } catch (NoSuchMethodError e) {
            XposedBridge.log(TAG + "updateWakeLockWorkSourceInternal method not found. Adding Android System to internal whitelist.");
            mDefaultWhitelist.add("android");
        }
    }

    /**
     * The older service lives in com.android.server and uses acquireWakeLockLocked(flags, lock,
     * uid, pid, tag, ws), so the uid is index 2 and the tag index 4. Its lock list is "mLocks",
     * and each entry holds its binder in a "binder" field.
     */
    private void try15To16WakeLockHook(XC_LoadPackage.LoadPackageParam lpparam) {
        XposedHelpers.findAndHookMethod("com.android.server.PowerManagerService", lpparam.classLoader,
                "acquireWakeLockLocked",
                int.class,
                IBinder.class,
                int.class,
                int.class,
                String.class,
                WorkSource.class,
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        String wakeLockName = (String)param.args[4];
                        int uId = (int)param.args[2];
                        String packageName = "";

                        handleWakeLockAcquire(param, wakeLockName, packageName, uId);
                    }
                }
        );
        try {
            XposedHelpers.findAndHookMethod("com.android.server.PowerManagerService", lpparam.classLoader,
                    "updateWakeLockWorkSource", IBinder.class, WorkSource.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            boolean found = false;
                            ArrayList<PowerManager.WakeLock> mLocks = (ArrayList<PowerManager.WakeLock>) XposedHelpers.getObjectField(param.thisObject, "mLocks");
                            IBinder lock = (IBinder) param.args[0];
                            for (int i = 0; i < mLocks.size(); i++) {
                                IBinder binder = (IBinder) XposedHelpers.getObjectField(mLocks.get(i), "binder");
                                if (binder == lock)
                                    found = true;
                            }

                            if (!found) {
                                XposedBridge.log(TAG + "System tried to update inactive wakelock, returning null.");
                                param.setResult(null);
                            }
                        }
                    });
        } catch (NoSuchMethodError e) {
            XposedBridge.log(TAG + "updateWakeLockWorkSource method not found. Adding Android System to internal whitelist.");
            mDefaultWhitelist.add("android");
        }
    }

    /**
     * Decides whether a wakelock may be acquired. The package is taken from the uid when that
     * yields a name. Sync and job tags are judged only by the whitelist, while other tags may also
     * pass through mSystemWakeLocks. A refused wakelock has its acquire method skipped.
     */
    private void handleWakeLockAcquire(XC_MethodHook.MethodHookParam param, String wakeLockName, String packageName, int uId) {
        Context context = getContext(param);
        registerReceiverIfNeeded(context);

        if (isEnabled(context)) {
            // UIdToPackageName returns "" only for a shared uid with no labelled package. In that
            // case the passed name, which may itself be "" on API 15 to 18, is kept.
            String uIdPackageName = UIdToPackageName(context, uId);
            if (!uIdPackageName.isEmpty()) {
                if (!packageName.equals(uIdPackageName))
                    packageName = uIdPackageName;
            }

            DebugLog(TAG + "Encountered wakelock: " + wakeLockName + ", package: " + packageName + ", UID: " + uId);

            // Logged whether or not debug mode is on, and it changes no decision.
            if (uId == 1013)
                XposedBridge.log(TAG + "Found UID " + uId + ", package: " + packageName + ", wakelock: " + wakeLockName);

            if (wakeLockName.startsWith("*sync*") || wakeLockName.startsWith("*job*")) {
                if (wakeLockName.contains("/")) {
                    String[] parts = wakeLockName.split("/");
                    packageName = parts[1];
                }

                // Sync and job wakelocks have no built-in fallback list. If isWhitelisted refuses
                // them, they are blocked.
                if (isWhitelisted(packageName, wakeLockName)) {
                    XposedBridge.log(TAG + "Allowed sync/job wakelock: " + wakeLockName + ", package: " + packageName);

                    StatsHelper.getInstance().getAppPackage(packageName).UpdateWakelockStat(wakeLockName, false);
                } else {
                    param.setResult(null);

                    StatsHelper.getInstance().getAppPackage(packageName).UpdateWakelockStat(wakeLockName, true);
                }
            }
            else {
                // For ordinary tags, the user whitelist and the defaults are checked first. The
                // exact-name system list is the second chance before blocking.
                if (isWhitelisted(packageName, wakeLockName)) {
                    XposedBridge.log(TAG + "Allowed wakelock: " + wakeLockName + ", package: " + packageName);

                    StatsHelper.getInstance().getAppPackage(packageName).UpdateWakelockStat(wakeLockName, false);
                } else if (mSystemWakeLocks.contains(wakeLockName)) {
                    XposedBridge.log(TAG + "Allowed system wakelock by default: " + wakeLockName + ", package: " + packageName);

                    StatsHelper.getInstance().getAppPackage(packageName).UpdateWakelockStat(wakeLockName, false);
                } else {
                    param.setResult(null);

                    StatsHelper.getInstance().getAppPackage(packageName).UpdateWakelockStat(wakeLockName, true);
                }
            }
        }
    }

    /**
     * API 19 and up hooks the (list, long, long) form with a fallback, and API 15 to 18 hooks the
     * (list, list, long) form. Other levels leave alarms unfiltered.
     */
    private void hookAlarms(XC_LoadPackage.LoadPackageParam lpparam) {
        boolean alarmsHooked = false;

        if (Build.VERSION.SDK_INT >= 19) {
            try19to21AlarmHook(lpparam);
            alarmsHooked = true;
        } else if (Build.VERSION.SDK_INT >= 15 && Build.VERSION.SDK_INT <= 18) {
            try15To18AlarmHook(lpparam);
            alarmsHooked = true;
        }

        if (!alarmsHooked)
            XposedBridge.log(TAG + "Unsupported Android version trying to hook alarms.");
    }

    /**
     * These are after-hooks, so triggerAlarmsLocked has already filled the list and handleAlarm
     * prunes it. If neither the three- nor the five-argument signature exists, only a debug line
     * is logged and alarms pass unfiltered.
     */
    private void try19to21AlarmHook(XC_LoadPackage.LoadPackageParam lpparam) {
        try
        {
            XposedHelpers.findAndHookMethod("com.android.server.AlarmManagerService", lpparam.classLoader,
                    "triggerAlarmsLocked", ArrayList.class, long.class, long.class,
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam param)
                                throws Throwable {
                            // On these versions the first argument is the list the method filled
                            // with due alarms.
                            ArrayList<Object> triggers = (ArrayList<Object>) param.args[0];

                            handleAlarm(param, triggers);
                        }
                    }
            );
        }  catch (NoSuchMethodError e) {
            // Alternative signature with two extra boolean parameters
            try {
                XposedHelpers.findAndHookMethod("com.android.server.AlarmManagerService", lpparam.classLoader,
                        "triggerAlarmsLocked", ArrayList.class, long.class, long.class, boolean.class, boolean.class,
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                ArrayList<Object> triggers = (ArrayList<Object>)param.args[0];

                                handleAlarm(param, triggers);
                            }
                        }
                );
            } catch (NoSuchMethodError e1) {
                DebugLog(TAG + "Unable to hook alarm on API 19 to 21, ignoring.");
            }
        }
    }

    /**
     * On API 15 to 18 the due alarms are collected in the second list argument, so index 1 is
     * used.
     */
    private void try15To18AlarmHook(XC_LoadPackage.LoadPackageParam lpparam) {
        XposedHelpers.findAndHookMethod("com.android.server.AlarmManagerService", lpparam.classLoader,
                "triggerAlarmsLocked", ArrayList.class, ArrayList.class, long.class,
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam param)
                            throws Throwable {
                        ArrayList<Object> triggers = (ArrayList<Object>)param.args[1];

                        handleAlarm(param, triggers);
                    }
                }
        );
    }

    /**
     * Walks the triggered alarms from the end so that triggers.remove(j) never shifts an entry
     * still to be visited. With three alarms, j runs 2, 1, 0, and removing index 1 leaves index 0
     * where it was.
     */
    private void handleAlarm(XC_MethodHook.MethodHookParam param, ArrayList<Object> triggers) {
        Context context = getContext(param);
        registerReceiverIfNeeded(context);

        if (isEnabled(context)) {
            for (int j = triggers.size() - 1; j >= 0; j--) {
                Object alarm = triggers.get(j);
                // Each trigger entry holds its PendingIntent in a field named "operation", which
                // is read reflectively.
                PendingIntent pi = (PendingIntent) XposedHelpers.getObjectField(alarm, "operation");
                int uId = 0;
                String packageName;
                // The creator uid and package are read only on API 17 and up. Older versions keep
                // uid 0 and use the target package instead.
                if (Build.VERSION.SDK_INT >= 17) {
                    uId = pi.getCreatorUid();
                    packageName = pi.getCreatorPackage();
                } else {
                    packageName = pi.getTargetPackage();
                }

                Intent intent = null;

                try {
                    // getIntent is called by reflection. If that method is missing, the request
                    // intent is read from the pending intent's target record. Any failure there
                    // leaves intent null, and the alarm is kept.
                    intent = (Intent) XposedHelpers.callMethod(pi, "getIntent");
                } catch (NoSuchMethodError e) {
                    // Fall back to reading the request intent from the PendingIntent's target record
                    try {
                        Object mTarget = XposedHelpers.getObjectField(pi, "mTarget");
                        if (mTarget != null) {
                            Object key = XposedHelpers.getObjectField(mTarget, "key");
                            if (key != null) {
                                intent = (Intent) XposedHelpers.getObjectField(key, "requestIntent");
                            }
                        }
                    } catch (Exception e1) {

                    }
                }

                if (intent != null) {
                    String alarmName = null;

                    // The action is preferred as the name, and the short component string is used
                    // when there is none. An intent with neither is skipped, and its alarm is
                    // kept.
                    if (intent.getAction() != null)
                        alarmName = intent.getAction();
                    else if (intent.getComponent() != null)
                        alarmName = intent.getComponent().flattenToShortString();

                    if (alarmName != null) {
                        DebugLog(TAG + "Encountered alarm. Name: " + alarmName + ", package: " + packageName + ", UID: " + uId);

                        if (isWhitelisted(packageName, alarmName)) {
                            XposedBridge.log(TAG + "Allowed alarm. Name: " + alarmName + ", package: " + packageName);
                            StatsHelper.getInstance().getAppPackage(packageName).UpdateAlarmStat(alarmName, false);
                        } else if (mSystemAlarms.contains(alarmName)) {
                            XposedBridge.log(TAG + "Allowed system alarm by default. Name: " + alarmName + ", package: " + packageName);
                            StatsHelper.getInstance().getAppPackage(packageName).UpdateAlarmStat(alarmName, false);
                        } else {
                            // Removing the entry from the list is what stops this alarm. Index j
                            // is safe to remove because of the reverse iteration.
                            triggers.remove(j);
                            StatsHelper.getInstance().getAppPackage(packageName).UpdateAlarmStat(alarmName, true);
                        }
                    }
                }
            }
        }
    }

    // Get battery percentage
    private int GetBatteryPercentage(Context context) {
        // Stays -1 when the sticky intent is null or has no level extra. Since -1 is at or below
        // any non-negative activationPercent, that case passes the threshold test in isEnabled.
        int percentage = -1;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything.
        Intent intent = context.registerReceiver(null, ifilter);

        try {
            // EXTRA_LEVEL is used as is, without dividing by EXTRA_SCALE, so it reads as a
            // percentage only when the scale is 100.
            percentage = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        } catch (Exception e) {

        }

        return percentage;
    }

    /**
     * On API 20 and up, the screen counts as on if any display is in a state other than STATE_OFF,
     * so dozing or other low-power states count as on. Older versions use PowerManager.isScreenOn.
     */
    private boolean isScreenOn(Context context) {
        boolean screenOn;
        if (Build.VERSION.SDK_INT >= 20) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }

        return screenOn;
    }

    /**
     * An entry matches when it equals the value or is a dot-separated prefix of it. "com.android"
     * matches "com.android.phone" but not "com.androidx". An entry made of digits can also match
     * the uid string that UIdToPackageName returns when a uid has no packages.
     */
    private boolean isDefaultWhitelisted(String data) {
        for (int i = 0; i < mDefaultWhitelist.size(); i++) {
            if (data.equals(mDefaultWhitelist.get(i)) ||
                    data.startsWith(mDefaultWhitelist.get(i) + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers whether the (package, item) pair is allowed. Item is a wakelock tag, alarm name,
     * service name or process name. Empty items are refused at once. The whitelist and settings
     * are re-read from preferences on each call. The first whitelist entry that matches the
     * package decides, through its time window and item patterns. With no matching entry, the
     * default whitelist is checked against both the package and the item.
     */
    private boolean isWhitelisted(String packageName, String data) {
        if (data.equals(""))
            return false;

        SharedPreferences prefs = Preferences.getXSharedPreferences(getContext());
        String whitelistJson = prefs.getString("whitelist", "");
        if (whitelistJson.equals("")) {
            // With no saved whitelist, the list is emptied, so only the special case and the
            // defaults can allow anything.
            mWhitelist = new ArrayList<>();
        } else {
            Type listType = new TypeToken<List<AddApplicationsActivity.AppInfo>>() {}.getType();
            mWhitelist = new Gson().fromJson(whitelistJson, listType);
        }

        String appSettingsJson = prefs.getString("appSettings", "");
        // An empty "appSettings" value keeps the previously loaded map rather than clearing it.
        if (!appSettingsJson.equals("")) {
            Type listType = new TypeToken<HashMap<String, ApplicationSettingsActivity.AppSettings>>() {}.getType();
            mAppSettingsList = new Gson().fromJson(appSettingsJson, listType);
        }

        // Check special cases (Gmail), once the whitelist is loaded
        if (data.contains("gmail-ls")) {
            // Items containing "gmail-ls" are allowed for any caller when either of these two
            // packages is whitelisted by exact name.
            if (doesWhitelistContainPackage("com.google.android.gm") || doesWhitelistContainPackage("com.android.gm"))
                return true;
        }

        for (int i = 0; i < mWhitelist.size(); i++) {
            if (packageName.equals(mWhitelist.get(i).getPackageName()) ||
                    packageName.startsWith(mWhitelist.get(i).getPackageName() + ".")) {
                // The settings are looked up by the caller's full package name, not by the
                // whitelist entry. So a sub-package matched by prefix is allowed unless it has
                // settings of its own.
                if (!mAppSettingsList.containsKey(packageName)) // App not in app settings list
                    return true;
                ApplicationSettingsActivity.AppSettings appSettings = mAppSettingsList.get(packageName);
                if (appSettings == null)
                    return true;

                boolean settingsFound = true;

                // The window is compared inside one day, with both bounds inclusive. With 08:30 to
                // 17:00, the time 17:00 passes and 17:01 fails. A from time later than the to time
                // matches no time at all. Because "kk" hours run 1 to 24, "24:00" reads back as
                // hour 0.
                if (appSettings.isTimerEnabled()) {
                    try {
                        String fromTime = appSettings.getFromTime();
                        String toTime = appSettings.getToTime();

                        DateFormat formatter = new SimpleDateFormat("kk:mm", Locale.US);

                        Calendar fromCalendar = Calendar.getInstance(Locale.US);
                        fromCalendar.setTime(formatter.parse(fromTime));

                        int fromHours = fromCalendar.get(Calendar.HOUR_OF_DAY);
                        int fromMinutes = fromCalendar.get(Calendar.MINUTE);

                        Calendar toCalendar = Calendar.getInstance(Locale.US);
                        toCalendar.setTime(formatter.parse(toTime));

                        int toHours = toCalendar.get(Calendar.HOUR_OF_DAY);
                        int toMinutes = toCalendar.get(Calendar.MINUTE);

                        Calendar calendar = Calendar.getInstance(Locale.US);
                        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int currentMinute = calendar.get(Calendar.MINUTE);

                        if (!((currentHour > fromHours) || (currentHour == fromHours && currentMinute >= fromMinutes)) || // time is earlier than trigger hours or minutes
                                !((currentHour < toHours) || (currentHour == toHours && currentMinute <= toMinutes))) // time is later than trigger hours and minutes
                            settingsFound = false;
                    } catch (ParseException e) {
                        // Unparsable time keeps the app allowed
                    }
                }

                // Outside the time window, settingsFound is already false and is returned without
                // checking patterns. Inside it, an empty pattern list allows every item.
                if (settingsFound) { // wakelock allow settings found for this period. otherwise it is blocked.
                    if (appSettings.getWakelocks().size() > 0) { // An empty wakelock list allows every wakelock
                        boolean foundWakeLockMatch = false;
                        for (int j = 0; j < appSettings.getWakelocks().size(); j++) {
                            String wakeLock = appSettings.getWakelocks().get(j);
                            // A leading "*" means a suffix match, a trailing "*" a prefix match,
                            // and anything else an exact match. Only the leading star is used when
                            // both are present, so "*sync*" matches items ending in "sync*". A
                            // lone "*" leaves an empty suffix and matches everything.
                            if (wakeLock.startsWith("*")) {
                                wakeLock = wakeLock.substring(1);
                                if (data.endsWith(wakeLock)) {
                                    foundWakeLockMatch = true;
                                    break;
                                }
                            } else if (wakeLock.endsWith("*")) {
                                wakeLock = wakeLock.substring(0, wakeLock.length() - 1);
                                if (data.startsWith(wakeLock)) {
                                    foundWakeLockMatch = true;
                                    break;
                                }
                            } else {
                                if (data.equals(wakeLock)) {
                                    foundWakeLockMatch = true;
                                    break;
                                }
                            }
                        }

                        settingsFound = foundWakeLockMatch;
                    }
                }
                // The result comes from the first matching whitelist entry. Later entries and the
                // default whitelist are not consulted.
                return settingsFound;
            }
        }
        // Reached only when no whitelist entry covers the package. Either the package or the item
        // may match the defaults by the dot-prefix rule.
        return isDefaultWhitelisted(packageName) || isDefaultWhitelisted(data);
    }

    /**
     * Uses exact equality only, unlike the prefix matching in isWhitelisted, and reads mWhitelist
     * as the last isWhitelisted call left it.
     */
    private boolean doesWhitelistContainPackage(String packageName) {
        for (int i = 0; i < mWhitelist.size(); i++) {
            if (mWhitelist.get(i).getPackageName().equals(packageName))
                return true;
        }

        return false;
    }

    /**
     * Returns the Application of whatever process this runs in, and is used only to reach the
     * module preferences.
     */
    Context getContext()
    {
        return AndroidAppHelper.currentApplication();
    }

    /**
     * Hooked system services keep their Context in "mContext". When that field is absent, as in
     * ActiveServices, it is read through the object's "mAm" field instead. A missing field there
     * propagates as NoSuchFieldError.
     */
    private Context getContext(XC_MethodHook.MethodHookParam param) {
        Context context;
        try {
            context = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
        } catch (NoSuchFieldError e) {
            context = (Context) XposedHelpers.getObjectField(XposedHelpers.getObjectField(param.thisObject, "mAm"), "mContext");
        }

        return context;
    }

    /**
     * Reloads preferences on every call so the debug switch takes effect immediately. Only Strings
     * and Throwables are logged; any other object is dropped.
     */
    private void DebugLog(Object object) {
        Preferences.reloadXSharedPreferences();
        if (Preferences.getXSharedPreferences(getContext()).getBoolean("debug", false)) {
            if (object instanceof String)
                XposedBridge.log((String) object);
            else if (object instanceof Throwable)
                XposedBridge.log((Throwable) object);
        }
    }

    /**
     * Maps a uid to one package name. No packages gives the uid as a decimal string, for example
     * 10123 gives "10123". One package gives its ApplicationInfo name. Several packages give the
     * last one, in PackageManager order, whose sharedUserLabel is non-zero, or "" if none has one.
     */
    private String UIdToPackageName(Context context, int uId) {
        String packageName = "";
        PackageManager pm = context.getPackageManager();
        String packages[] = pm.getPackagesForUid(uId);
        if (packages != null) {
            String[] packageNames = new String[packages.length];
            // Only the single-package case reads the resolved copy. The shared-uid loop below uses
            // the raw names from PackageManager.
            System.arraycopy(packages, 0, packageNames, 0, packages.length);

            for (int i = 0; i < packageNames.length; i++) {
                packageNames[i] = getPackageName(context, packageNames[i]);
            }

            if (packageNames.length == 1) {
                packageName = packageNames[0];
            } else {
                for (String packageEntry : packages) {
                    try {
                        PackageInfo pi = pm.getPackageInfo(packageEntry, 0);
                        if (pi.sharedUserLabel != 0)
                            packageName = packageEntry;
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }
        } else {
            packageName = Integer.toString(uId);
        }

        return packageName;
    }

    /**
     * Returns the name from ApplicationInfo when the package can be found, and otherwise the input
     * unchanged.
     */
    private String getPackageName(Context context, String packageName) {
        String ret = packageName;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager
                    .getApplicationInfo(packageName, 0);
            if (ai.packageName != null)
                ret = ai.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            ret = packageName;
        }

        return ret;
    }

    /**
     * Filtering is active only when all four hold, for example: screen off, endurance mode on,
     * battery 15 with a threshold of 20, and unplugged. The screen test runs first and
     * short-circuits the preference and battery reads.
     */
    private boolean isEnabled(Context context) {
        Preferences.reloadXSharedPreferences();
        SharedPreferences prefs = Preferences.getXSharedPreferences(context);

        return !isScreenOn(context) &&
                prefs.getBoolean("enduranceMode", false) &&
                GetBatteryPercentage(context) <= prefs.getInt("activationPercent", 100) &&
                (!isDeviceCharging(context) || prefs.getBoolean("enableWhileCharging", false));
    }

    /**
     * USB, AC and wireless plugs count as charging. Any other plug value, or a missing battery
     * intent, reads as not charging.
     */
    private static boolean isDeviceCharging(Context context) {
        // A null sticky intent throws inside the try and ends as false.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                    || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Registers a receiver through the first context that arrives and keeps it for the life of the
     * process. Each screen-on broadcast then saves the accumulated stats through StatsHelper.
     */
    private void registerReceiverIfNeeded(Context context) {
        if (!mRegisteredReceiver) {
            IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Use singleton helper to save
                    StatsHelper.getInstance().save(context);
                }
            }, screenIntentFilter);

            mRegisteredReceiver = true;
        }
    }
}
