/*
 * Reads per-UID received plus sent byte counts for the package entries Monitor supplies and keeps
 * the UIDs that showed traffic, which getTrafficByUid maps back to their entries. Each new
 * instance reads at once and, on API 22 and above, schedules one more read 20 minutes later. On
 * API 23 the same pass also sets two flags; when other apps showed no traffic but the own app is
 * flagged, the permission checker's usage stats cache is reset.
 */
package com.tm.network;

import android.os.Build.VERSION_CODES;
import android.util.SparseArray;

import com.tm.async.Schedulers;
import com.tm.connectivity.SystemStats;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficStatsReader;
import com.tm.apps.AppInfos.PackageEntry;
import com.tm.prefs.PrefsKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UidTrafficTracker {

    /**
     * Guards monitoredApps and the lastBytes reference; the byte reads themselves run outside it.
     */
    private static final Object lock = new Object();
    /**
     * Keyed by UID; getTrafficByUid reads only the keys.
     */
    private SparseArray<Long> lastBytes = new SparseArray<>();
    private List<PackageEntry> monitoredApps = new ArrayList<>();
    private boolean otherUidActive = false;
    private boolean ownUidActive = false;
    private int ownUid = SystemStats.getAppUid();

    {
        updateTraffic();
        scheduleUpdate();
    }

    public SparseArray<PackageEntry> getTrafficByUid() {
        SparseArray<PackageEntry> result = new SparseArray<>();
        synchronized (lock) {
            if (lastBytes.size() > 0 && !monitoredApps.isEmpty()) {
                for (PackageEntry app : monitoredApps) {
                    int uid = app.getUid();
                    if (lastBytes.indexOfKey(uid) > -1) {
                        result.put(uid, app);
                    }
                }
            }
        }

        return result;
    }

    private void scheduleUpdate() {
        if (ServiceRegistry.getSdkVersion() < VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        Schedulers.getEventScheduler().schedule(() -> updateTraffic(), 20L, TimeUnit.MINUTES);
    }

    private void updateTraffic() {
        Monitor monitor = Monitor.getInstance();
        synchronized (lock) {
            monitoredApps.clear();
            monitoredApps.addAll(monitor.getPackageEntries());
        }

        try {
            if (!monitoredApps.isEmpty()) {
                int lastSize = lastBytes.size();
                int appCount = 0;
                SparseArray<Long> traffic = new SparseArray<>();

                Boolean required = PrefsKeys.getUsageAccessRequired();
                // Treated as granted when the preference is unset or false.
                boolean isPermissionGranted = required == null || !PrefsKeys.getUsageAccessRequired();

                for (PackageEntry app : monitoredApps) {
                    int uid = app.getUid();
                    long bytes = TrafficStatsReader.getRxBytes(uid) + TrafficStatsReader.getTxBytes(uid);

                    if (isPermissionGranted) {
                        updateActivityFlags(bytes, uid);
                    }

                    if (bytes > 0L) {
                        // On the first pass with no earlier data, at most 50 UIDs with traffic are
                        // kept, in the order of monitoredApps.
                        if (lastSize == 0) {
                            if (appCount < 50) {
                                traffic.put(uid, bytes);
                                appCount++;
                            }
                        } else {
                            if (lastBytes.indexOfKey(uid) > -1) {
                                Long lastValue = lastBytes.get(uid);
                                // E.g. a UID at 5000 bytes last time and 5000 now gives delta 0
                                // and is left out; on the next pass it is unknown, so any nonzero
                                // count includes it again.
                                long delta = bytes - lastValue;
                                if (delta > 0L) {
                                    traffic.put(uid, bytes);
                                }
                            } else {
                                traffic.put(uid, bytes);
                            }
                        }
                    }
                }

                synchronized (lock) {
                    // A new array replaces the old one, so UIDs without traffic this pass drop
                    // out.
                    lastBytes = traffic;
                }
            }
        } catch (Exception ex) {
            Monitor.logError(ex);
        }

        if (needsRefresh() && Monitor.getPermissionChecker() != null) {
            Monitor.getPermissionChecker().resetUsageStatsCache();
        }
    }

    // On API 23 only: tracks whether other apps report traffic and whether the own app does
    private void updateActivityFlags(long bytes, int uid) {
        if (ServiceRegistry.getSdkVersion() == VERSION_CODES.M && ownUid > 0) {
            if (uid != ownUid) {
                // |= makes this flag stay true once any other UID has shown traffic.
                otherUidActive |= bytes > 0L;
            } else {
                ownUidActive = bytes > -1L;
            }
        }
    }

    private boolean needsRefresh() {
        return ServiceRegistry.getSdkVersion() == VERSION_CODES.M
            && !otherUidActive && ownUidActive;
    }
}
