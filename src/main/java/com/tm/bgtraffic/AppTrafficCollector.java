/*
 * Collects per-UID byte counters for traffic sampling. refresh rebuilds the list of running
 * processes whose counters can be read. getSamples turns that list, a fixed set of extra UIDs and,
 * before Android 7.0, tethering deltas into a map keyed by UID. Both methods lock on the
 * collector, so a refresh cannot change the list while it is being sampled.
 */
package com.tm.bgtraffic;

import android.os.Build;

import com.tm.connectivity.SystemStats;
import com.tm.consent.ProcessInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficStatsReader;
import com.tm.network.TetheringTraffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppTrafficCollector {
    private List<ProcessInfo> apps = new ArrayList<>();
    private TetheringTraffic usageTracker = new TetheringTraffic();

    public synchronized void refresh() {
        // Clearing first means a null process list leaves no apps rather than the previous ones.
        apps.clear();

        List<ProcessInfo> tmpProcesses = SystemStats.getRunningProcesses();
        if (tmpProcesses == null) {
            return;
        }

        long t = SystemStats.getCurrentTimeMillis();
        for (ProcessInfo p : tmpProcesses) {
            int uid = p.uid;
            long rx = TrafficStatsReader.getRxBytes(uid, t);
            long tx = TrafficStatsReader.getTxBytes(uid, t);
            // A process is kept when either counter is non-negative, and one with both counters
            // negative is dropped.
            if (rx >= 0 || tx >= 0) {
                apps.add(p);
            }
        }
    }

    HashMap<Integer, AppTrafficSample> getSamples() {
        HashMap<Integer, AppTrafficSample> samples = new HashMap<>();

        long timestamp = SystemStats.getCurrentTimeMillis();

        // Sample running processes
        try {
            synchronized (this) {
                if (apps == null) {
                    // proceed with sampling of special UIDs even if app data is not yet available
                } else {for (ProcessInfo process: apps) {
                        final Long mobileBytes = TrafficStatsReader.getRxBytes(process.uid, timestamp);
                        final Long wifiBytes = TrafficStatsReader.getTxBytes(process.uid, timestamp);
                        // Receive bytes go into mobileBytes and transmit bytes into wifiBytes, and
                        // processes with no bytes in either direction are left out.
                        if (mobileBytes > 0 || wifiBytes > 0) {
                            samples.put(process.uid, new AppTrafficSample(timestamp, process.uid,
                                    process.importance, mobileBytes, wifiBytes));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // errors are logged and the remaining samples are still collected
            Monitor.logError(e);
        }

        // Sample special UIDs
        for (int uid: getSpecialUids()) {
            // The counters are read for the absolute UID while the sample keeps the signed UID as
            // its key, so the entry -5 holds the counters of UID 5.
            final Long mobileBytes = TrafficStatsReader.getRxBytes(Math.abs(uid), timestamp);
            final Long wifiBytes = TrafficStatsReader.getTxBytes(Math.abs(uid), timestamp);
            AppTrafficSample sample = new AppTrafficSample(timestamp, uid, -1, mobileBytes, wifiBytes);
            // A UID already sampled as a running process keeps that earlier sample.
            if ((mobileBytes > 0 || wifiBytes > 0) && !samples.containsKey(uid)) {
                samples.put(uid, sample);
            }
        }

        // Before Android 7.0, tethered traffic is sampled separately under UID -5
        if (isOldAndroid() && !samples.containsKey(-5)) {
            // This is skipped when -5 was already filled from the special UIDs above, which
            // happens when UID 5 showed traffic.
            usageTracker.refresh();
            AppTrafficSample sample = new AppTrafficSample(timestamp, -5, -1, usageTracker.getRxDelta(), usageTracker.getTxDelta());
            samples.put(-5, sample);
        }

        return samples;
    }

    /**
     * UIDs that are sampled in addition to the running processes.
     */
    private int[] getSpecialUids() {
        return new int[] { 1013, 1019, -5 };
    }

    private boolean isOldAndroid() {
        return ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N;
    }
}
