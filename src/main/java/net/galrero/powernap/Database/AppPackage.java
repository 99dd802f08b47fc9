/*
 * Keeps per-app counts of wakelock, service and alarm events, each seen or blocked, in three Stats
 * buckets keyed by type name. An update goes through AppPackage to the matching Stats, which finds
 * or creates a StatData for the event name and raises both that entry's counters and the bucket
 * totals. The transient ApplicationInfo is skipped by Java serialization and by Gson, so after
 * loading it is null until SetApplicationInfo is called again.
 */
package net.galrero.powernap.Database;

import android.content.pm.ApplicationInfo;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class AppPackage implements Serializable {
    private String name;
    private transient ApplicationInfo applicationInfo;
    private Map<String, Stats> statTypes;

    public AppPackage(String name) {
        this.name = name;
        this.statTypes = new Hashtable<>();
        // All three buckets are created here, so the getters and Update methods below always find
        // their fixed key.
        this.statTypes.put("wakelock", new Stats("wakelock"));
        this.statTypes.put("service", new Stats("service"));
        this.statTypes.put("alarm", new Stats("alarm"));
    }

    public String GetName() {
        return name;
    }

    public void SetApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public ApplicationInfo GetApplicationInfo() {
        return applicationInfo;
    }

    public Stats GetWakelockStats() { return statTypes.get("wakelock"); }
    public Stats GetServiceStats() { return statTypes.get("service"); }
    public Stats GetAlarmStats() { return statTypes.get("alarm"); }

    /**
     * Delegates to the wakelock bucket; the service and alarm methods follow the same pattern.
     */
    public void UpdateWakelockStat(String statName, boolean isBlocked) {
        statTypes.get("wakelock").UpdateStat(statName, isBlocked);
    }

    public void UpdateServiceStat(String statName, boolean isBlocked) {
        statTypes.get("service").UpdateStat(statName, isBlocked);
    }

    public void UpdateAlarmStat(String statName, boolean isBlocked) {
        statTypes.get("alarm").UpdateStat(statName, isBlocked);
    }

    public class Stats implements Serializable {
        private String type;
        private Map<String, StatData> stats;
        /**
         * Bucket totals across every event name; each call to UpdateStat raises them together with
         * one StatData's counters.
         */
        private int wakeupsEncountered;
        private int wakeupsBlocked;

        public Stats(String type) {
            this.type = type;
            wakeupsEncountered = 0;
            wakeupsBlocked = 0;
            stats = new Hashtable<>();
        }

        /**
         * Example: UpdateStat("x", true) then UpdateStat("x", false) leaves x with timesBlocked 1
         * and timesEncountered 2, and this bucket with wakeupsBlocked 1 and wakeupsEncountered 2.
         */
        public void UpdateStat(String statName, boolean isBlocked) {
            StatData statData = stats.get(statName);
            // The first sighting of a name creates its entry at zero, so names need no registering
            // beforehand.
            if (statData == null) {
                statData = new StatData(statName, type);
                stats.put(statName, statData);
            }

            // A blocked event is also counted as encountered below, so blocked counts never exceed
            // encountered counts.
            if (isBlocked) {
                stats.get(statName).IncrementTimeBlocked();
                wakeupsBlocked++;
            }

            stats.get(statName).IncrementTimesEncountered();
            stats.put(statName, statData);
            wakeupsEncountered++;
        }

        /**
         * Returns the field itself, so changes made by callers change this bucket.
         */
        public Map<String, StatData> GetStatDataMap() {
            return stats;
        }

        public int GetWakeupsEncountered() { return wakeupsEncountered; }

        public int GetWakeupsBlocked() { return wakeupsBlocked; }

        public class StatData implements Serializable {
            private String name;
            private String type;
            private int timesBlocked;
            private int timesEncountered;

            public StatData(String name, String type) {
                this.name = name;
                this.type = type;
                this.timesBlocked = 0;
                this.timesEncountered = 0;
            }

            public void IncrementTimeBlocked() {
                timesBlocked++;
            }

            public void IncrementTimesEncountered() {
                timesEncountered++;
            }

            public int GetTimesBlocked() {
                return timesBlocked;
            }

            public int GetTimesEncountered() {
                return timesEncountered;
            }
        }
    }
}
