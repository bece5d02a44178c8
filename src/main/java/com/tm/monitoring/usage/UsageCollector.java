/*
 * Turns call session records into traffic samples for the period since the last collection, stores
 * them, and prunes old stored statistics. The constructor restores the last sample time from
 * preferences, defaulting to now, and forces a first prune. Each collect call builds and saves
 * samples, moves the window start to now in memory and in preferences, then checks whether a prune
 * is due.
 */
package com.tm.monitoring.usage;

import com.tm.prefs.PrefsKeys;
import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.monitoring.TrafficRecord;
import com.tm.monitoring.calllog.CallSessionRecord;
import com.tm.consent.MeasurementStore;

public final class UsageCollector {
    long lastUploadTime;
    SampleBuilder sampler;
    private long lastSampleTime;
    private final MeasurementStore storage;

    public UsageCollector(MeasurementStore measurementStore) {
        this.lastSampleTime = PrefsKeys.getLastCallTs(SystemStats.getCurrentTimeMillis());
        this.lastUploadTime = SystemStats.getCurrentTimeMillis();
        this.storage = measurementStore;
        this.sampler = new SampleBuilder();
        this.maybeUpload(true);
    }

    /**
     * Returns -1 only when sampler is null; otherwise returns the number of type-2 samples. The
     * window start moves to now even when nothing was built, so the next call covers only later
     * time.
     */
    public int collect(CallSessionRecord[] records) {
        if (this.sampler == null) {
            return -1;
        } else {
            long now = SystemStats.getCurrentTimeMillis();
            TrafficRecord[] newSamples = sampler.buildSamples(records, lastSampleTime, now);
            // Samples are stored and the telemetry sensors started only when at least one sample
            // was built.
            if (newSamples.length > 0) {
                this.storage.saveCdrStatistics(newSamples);
                this.flushStats();
            }

            int len = this.countNewEvents(newSamples);
            this.lastSampleTime = now;
            PrefsKeys.setLastCallTs(now);
            this.maybeUpload(false);
            return len;
        }
    }

    private int countNewEvents(TrafficRecord[] samples) {
        int result = 0;
        TrafficRecord[] all = samples;
        int length = samples.length;

        for (int i = 0; i < length; ++i) {
            TrafficRecord r = all[i];
            if (r.type == 2) {
                ++result;
            }
        }

        return result;
    }

    private void flushStats() {
        TelemetryMonitor m = Monitor.getMonitorComponent();
        if (m != null) {
            m.startSensors();
        }

    }

    // Runs at most once a day unless forced; drops stored statistics older than 60 days.
    private void maybeUpload(boolean force) {
        // The constructor sets lastUploadTime to now, so after the forced first run the next prune
        // waits more than 86400000 ms.
        if (SystemStats.getCurrentTimeMillis() > this.lastUploadTime + 86400000L || force) {
            this.storage.deleteCdrBefore(60);
            this.lastUploadTime = SystemStats.getCurrentTimeMillis();
        }

    }

    public TrafficRecord[] getRecords() {
        return this.storage.getCdrStatistics();
    }
}
