/*
 * Holds one process-wide map from package name to AppPackage and moves it to and from JSON stored
 * under the key "stats". Callers get the singleton through getInstance, which also creates the
 * empty map, then fetch packages with getAppPackage. save writes through RemotePreferences, while
 * getLoadedStats and clear use the app's own private "stats" preferences.
 */
package net.galrero.powernap.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crossbowffs.remotepreferences.RemotePreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class StatsHelper
{
    private static StatsHelper mInstance = null;
    private static Map<String, AppPackage> appPackages = null;

    public static StatsHelper getInstance() {
        if(mInstance == null) {
            mInstance = new StatsHelper();
            appPackages = new Hashtable<>();
        }
        return mInstance;
    }

    public Map<String, AppPackage> getAppPackages() {
        return appPackages;
    }

    /**
     * Creates and stores the package on first request, so later calls with the same name return
     * the same object.
     */
    public AppPackage getAppPackage(String pkgName){
        if(appPackages.get(pkgName) == null){
            appPackages.put(pkgName, new AppPackage(pkgName));
        }

        return appPackages.get(pkgName);
    }

    public void save(Context context) {
        Gson gson = new Gson();
        String toWrite = gson.toJson(appPackages);

        // commit is synchronous and its result selects the log message.
        if (getXStatsFile(context).edit().putString("stats", toWrite).commit()) {
            Log.i("Xposed", "[Power Nap] Stats saved successfully.");
        } else {
            Log.i("Xposed", "[Power Nap] Failed to save stats.");
        }
    }

    public void clear(Context context) {
        // Uses apply, which is asynchronous, and stores an empty string rather than removing the
        // key.
        getStatsFile(context).edit().putString("stats", "").apply();
    }

    public SharedPreferences getStatsFile(Context context) {
        return context.getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    private SharedPreferences getXStatsFile(Context context) {
        return new RemotePreferences(context, "net.example.powernap.preferences", "stats");
    }


    /**
     * Any read or parse exception is logged and replaced by an empty Hashtable, so no exception
     * leaves this method.
     */
    public Map<String, AppPackage> getLoadedStats(Context context) {
        Map<String, AppPackage> loadedStats;

        try {
            String fileTxt = getStatsFile(context).getString("stats", "");

            Type listType = new TypeToken<Map<String, AppPackage>>() {
            }.getType();
            loadedStats = new Gson().fromJson(fileTxt, listType);
        } catch (Exception e) {
            Log.e("[Power Nap]", "getLoadedStats() failed: " + e.toString());
            loadedStats = new Hashtable<>();
        }

        return loadedStats;
    }
}
