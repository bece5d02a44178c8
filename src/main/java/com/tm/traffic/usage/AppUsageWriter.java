/*
 * Builds the version-2 AppUsage JSON message from two lists of per-app network buckets, one for
 * mobile data with its subscription id and one for WiFi. Callers fill both lists with
 * setMobileData and setWifiData, which chain because each returns this, and then call toJson. For
 * each query, buckets are grouped by uid and matched to package entries known to Monitor. Three
 * fixed system entries are added, and one app object is written per entry along with its buckets.
 */
package com.tm.traffic.usage;

import android.content.pm.PackageManager;

import com.tm.consent.Logger;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PackageSource;
import com.tm.apps.AppInfos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AppUsageWriter {
    private long mobileStart;
    private long mobileEnd;
    private String subscriptionId;
    private List<NetworkUsageReader.NetworkBucket> mobileBuckets;
    private long wifiStart;
    private long wifiEnd;
    private List<NetworkUsageReader.NetworkBucket> wifiBuckets;

    AppUsageWriter setMobileData(long startTs, long endTs, String subscriptionId,
                                 List<NetworkUsageReader.NetworkBucket> buckets) {
        this.mobileStart = startTs;
        this.mobileEnd = endTs;
        this.subscriptionId = subscriptionId;
        this.mobileBuckets = buckets;
        return this;
    }

    AppUsageWriter setWifiData(long startTs, long endTs,
                               List<NetworkUsageReader.NetworkBucket> buckets) {
        this.wifiStart = startTs;
        this.wifiEnd = endTs;
        this.wifiBuckets = buckets;
        return this;
    }

    /**
     * Both queries go under the key "query" and are told apart by their type field: 0 for mobile,
     * 1 for WiFi.
     */
    JsonBuilder toJson() {
        return new JsonBuilder()
                .putObject("AppUsage", new JsonBuilder()
                        .putInt("version", 2)
                        .putObject("queries", new JsonBuilder()
                                .putObject("query", mobileQuery(
                                        mobileStart, mobileEnd, subscriptionId, mobileBuckets))
                                .putObject("query", wifiQuery(
                                        wifiStart, wifiEnd, wifiBuckets))
                        )
                );
    }

    private JsonBuilder wifiQuery(long startTs, long endTs,
                                  List<NetworkUsageReader.NetworkBucket> buckets) {
        return new JsonBuilder()
                .putInt("type", 1)
                .putTimestamp("startTs", startTs)
                .putTimestamp("endTs", endTs)
                .putObject("apps", appsJson(buckets));
    }

    private JsonBuilder mobileQuery(long startTs, long endTs,
                                    String subscriptionId,
                                    List<NetworkUsageReader.NetworkBucket> buckets) {
        return new JsonBuilder()
                .putInt("type", 0)
                .putString("subscriptionId", subscriptionId)
                .putTimestamp("startTs", startTs)
                .putTimestamp("endTs", endTs)
                .putObject("apps", appsJson(buckets));
    }

    /**
     * Only uids that appear both in the buckets and in Monitor's package list, plus the three
     * system entries, get an app object; buckets for any other uid are left out.
     */
    private JsonBuilder appsJson(List<NetworkUsageReader.NetworkBucket> buckets) {
        JsonBuilder json = new JsonBuilder();
        Map<Integer, List<NetworkUsageReader.NetworkBucket>> byUid = groupByUid(buckets);
        Map<Integer, AppEntry> appsByUid = collectApps(byUid.keySet());
        // Added after the package lookup, so uids 1, -4 and -5 always carry these fixed entries,
        // even if a package with that uid was found.
        addSystemEntries(appsByUid);
        for (Integer uid : appsByUid.keySet()) {
        	// A system entry may have no buckets of its own, in which case byUid.get gives null
        	// for it.
        	json.putObject("app", appJson(appsByUid.get(uid), byUid.get(uid)));
        }
        return json;
    }

    private void addSystemEntries(Map<Integer, AppEntry> apps) {
        AppEntry total = new AppEntry(1, 
                "Total Traffic", "Total Traffic");
        apps.put(1, total);

        PackageSource packageSource = ServiceRegistry.getPackageApi();
        // Names for the negative uids come from the package source rather than from a package
        // entry.
        AppEntry tethering = new AppEntry(-4,
                packageSource.getPackageNameForUid(-4),
                packageSource.getPackageNameForUid(-4));
        apps.put(-4, tethering);
        AppEntry unknown = new AppEntry(-5,
                packageSource.getPackageNameForUid(-5),
                packageSource.getPackageNameForUid(-5));
        apps.put(-5, unknown);
    }

    private JsonBuilder appJson(AppEntry app, List<NetworkUsageReader.NetworkBucket> buckets) {
        return new JsonBuilder()
                .putInt("uid", app.uid)
                .putString("name", app.name)
                .putString("package", app.packageName)
                .putWritableArray("buckets", "bucket", buckets);
    }

    private static class AppEntry {
        int uid;
        String name;
        String packageName;

        AppEntry(int uid, String name, String packageName) {
            this.uid = uid;
            this.name = name;
            this.packageName = packageName;
        }

        /**
         * Combines the entry's uid and package name with the label looked up from the package
         * source.
         */
        private static AppEntry fromApp(AppInfos.PackageEntry details) {
            return new AppEntry(details.getUid(), lookupAppName(details), details.getPackageName());
        }
    }

    /**
     * Returns the application label, or an empty string when details is null or the lookup throws;
     * failures are reported and do not stop the message.
     */
    private static String lookupAppName(AppInfos.PackageEntry details) {
        if (details == null) {
            return "";
        }
        try {
            PackageSource packageSource = ServiceRegistry.getPackageApi();
            // GET_META_DATA is passed through unchanged as the flags argument. Any failure falls back to an
            // empty label.
            return packageSource.getApplicationInfo(details.getPackageName(), PackageManager.GET_META_DATA).getLabel();
        } catch (Exception e) {
            Logger.reportError("AppDataWriter", e);
            return "";
        }
    }

    /**
     * Scans every package entry known to Monitor and keeps those whose uid occurs in the buckets;
     * when several packages share a uid, the last one seen wins.
     */
    private Map<Integer, AppEntry> collectApps(Set<Integer> uids) {
        Map<Integer, AppEntry> appMap = new HashMap<>();
        for (AppInfos.PackageEntry entry : Monitor.getInstance().getPackageEntries()) {
            int uid = entry.getUid();
            if (uids.contains(uid)) {
                appMap.put(uid, AppEntry.fromApp(entry));
            }
        }
        return appMap;
    }

    /**
     * Keeps the input order of buckets within each uid's list.
     */
    static HashMap<Integer, List<NetworkUsageReader.NetworkBucket>> groupByUid(
            List<NetworkUsageReader.NetworkBucket> buckets) {
        HashMap<Integer, List<NetworkUsageReader.NetworkBucket>> map = new HashMap<>();
        for (NetworkUsageReader.NetworkBucket bucket : buckets) {
            if (!map.containsKey(bucket.getUid())) {
                map.put(bucket.getUid(), new ArrayList<>());
            }
            map.get(bucket.getUid()).add(bucket);
        }
        return map;
    }
}
