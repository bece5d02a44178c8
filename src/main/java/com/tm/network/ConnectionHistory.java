/*
 * Accumulates, per day, how long the device spent in each pairing of connection state and network
 * type. Each updateState call charges the time since the previous call to the state that was
 * current until then, merges it into the matching record, and stores the new type and timestamp in
 * preferences so a new instance resumes from them. As a task, shouldRun copies the records into
 * pendingRecords, process saves that copy with a 35-day argument and on success drops records
 * older than yesterday, and finish empties the copy.
 */
package com.tm.network;

import com.tm.connectivity.NetworkUtil;
import com.tm.ims.ServiceRegistry;
import com.tm.connectivity.SystemStats;
import com.tm.consent.MeasurementStore;
import com.tm.consent.Task;
import com.tm.timeutil.DateUtil;
import com.tm.monitoring.Monitor;
import com.tm.radio.NetworkConfig;
import com.tm.prefs.PrefsKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionHistory implements Task {

    /**
     * Static, so every instance serializes its updates and purges on one shared monitor.
     */
    private static final Object lock = new Object();

    private long lastSampleTime = 0L;

    List<ConnectionRecord> records = new ArrayList<ConnectionRecord>();
    private List<ConnectionRecord> pendingRecords = new ArrayList<ConnectionRecord>();
    /**
     * networkType and connected describe the state still running since lastSampleTime; that span
     * is charged only at the next updateState.
     */
    int networkType = 0;
    boolean connected = false;

    public ConnectionHistory() {
        lastSampleTime = PrefsKeys.getLastRatSsTs();
        networkType = PrefsKeys.getLastRat();
        Monitor monitor = Monitor.getInstance();
        connected = ServiceRegistry.getConnectivityApi().isConnected();
        // Seeds the list with what the store returns for a one-day range; with no store or on
        // failure it starts empty.
        records = loadRecentRecords();
    }

    public void updateState(boolean isConnected) {
        synchronized (lock) {
            long timestamp = SystemStats.getCurrentTimeMillis();
            // Math.abs keeps the duration positive if the clock moved backwards since the last
            // sample.
            long delta = Math.abs(timestamp - lastSampleTime);

            ConnectionRecord record = new ConnectionRecord();
            // The record takes the previous state, not isConnected, because the elapsed span
            // belonged to it.
            record.connected = connected;
            record.networkType = networkType;
            // E.g. previous sample at 10:00, now 10:30 while on WIFI and connected: the record is
            // (start of today, WIFI, true, 1800000 ms).
            record.timestamp = DateUtil.getStartOfDay(timestamp);
            record.durationMs = delta;

            // equals ignores durationMs, so an existing record for the same day, type and state is
            // found and its duration increased instead of a duplicate being added.
            if (records.contains(record)) {
                ConnectionRecord current = records.get(records.indexOf(record));
                current.merge(record);
            } else {
                records.add(record);
            }
            connected = isConnected;

            networkType = currentNetworkType();

            lastSampleTime = timestamp;

            PrefsKeys.setLastRat(networkType);
            PrefsKeys.setLastRatSsTs(timestamp);
        }
    }

    private int currentNetworkType() {
        if (NetworkUtil.isMobileNetwork(false)) {
            return NetworkUtil.getCurrentNetworkType().getCode();
        } else if (NetworkUtil.isWifiConnected()) {
            return NetworkConfig.NetworkClass.WIFI.getValue();
        }
        return NetworkConfig.NetworkClass.UNKNOWN.getValue();
    }

    public static List<ConnectionRecord> loadRecords(int duration) {
        if (duration < 1 || duration > 35) {
            throw new IllegalArgumentException("The number of days must be less than 35");
        }
        try {
            MeasurementStore aggregator = Monitor.getMeasurementStore();
            if (aggregator != null) {
                return aggregator.loadRatDurations(duration);
            }
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
        return new ArrayList<ConnectionRecord>();
    }

    private List<ConnectionRecord> loadRecentRecords() {
        try {
            MeasurementStore aggregator = Monitor.getMeasurementStore();
            if (aggregator != null) {
                return aggregator.loadRatDurations(1);
            }
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
        return new ArrayList<ConnectionRecord>();
    }

    @Override
    public void process(MeasurementStore aggregator) throws Exception {
        boolean success = aggregator.saveRatDurations(pendingRecords, 35);
        if (success) {
            purgeOldRecords();
        }
    }

    void purgeOldRecords() {
        synchronized (lock) {
            if (records != null && !records.isEmpty()) {
                // keep today's and yesterday's records
                long cutoff = DateUtil.getStartOfDay(SystemStats.getCurrentTimeMillis()) - 86400000L;
                Iterator<ConnectionRecord> i = records.iterator();
                while (i.hasNext()) {
                    ConnectionRecord r = i.next();
                    // With today starting at T, the cutoff is T - 86400000, so a record stamped
                    // two days back is removed while yesterday's and today's stay.
                    if (r.timestamp < cutoff) {
                        i.remove();
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldRun() {
        // Returns true only when the copy added something, so an empty record list reports nothing
        // to do.
        pendingRecords.clear();
        return pendingRecords.addAll(records);
    }

    @Override
    public void finish() {
        pendingRecords.clear();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        if (records != null && !records.isEmpty()) {
            for (ConnectionRecord record : records) {
                sb.append(record.toString());
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    public void clearRecords() {
        if (records != null) {
            records.clear();
        }
    }
}
