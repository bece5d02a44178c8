/*
 * Measures how long the phone spends in each Android service state. Running millisecond totals are
 * kept in fields mirrored to preferences, and per-day snapshots in seconds are keyed by day of
 * year. onServiceStateChanged credits the time since the previous change to the state that was
 * active, using apportionElapsed to split it at midnight and to snapshot the closing day through
 * updateDailyStats. As a Task, shouldRun, then process, then finish hand that snapshot to the
 * MeasurementStore and, on success, zero the totals and prune old days. buildReport and
 * appendSummary first call reportCurrentState to bring the totals up to date.
 */
package com.tm.qos;

import android.telephony.ServiceState;

import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.consent.MeasurementStore;
import com.tm.consent.Task;
import com.tm.timeutil.DateUtil;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsEditor;
import com.tm.prefs.PrefsKeys;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class QosTracker implements Task {
    /**
     * Wall-clock time of the last credited state change; apportionElapsed compares its day of year
     * with now to detect a midnight crossing.
     */
    private final Calendar stateCalendar = new GregorianCalendar();
    /**
     * Marks the day the running totals belong to; its day of year is the key the snapshot is filed
     * under in dailyStats.
     */
    private final Calendar storeCalendar = new GregorianCalendar();
    /**
     * Scratch calendar shared by several methods; each one sets its time before reading any field.
     */
    private final Calendar tempCalendar = new GregorianCalendar();
    /**
     * Keys are Calendar.DAY_OF_YEAR values (1 to 366) with no year, which is why pruning and the
     * 30-day window treat keys above today as last year's.
     */
    private TreeMap<Integer, QosCounters> dailyStats = new TreeMap<>();
    /**
     * Snapshot of the totals for the store day, created lazily by updateDailyStats and cleared by
     * finish or rollOverDay; only a non-null value lets shouldRun return true.
     */
    private QosCounters todayStats = null;
    /**
     * Store day captured by shouldRun for the following process call; -1 until then.
     */
    private int lastDay = -1;
    /**
     * Running totals are restored from preferences, so they survive a restart; storeCounters
     * writes them back.
     */
    private long inServiceMs = PrefsKeys.getLong("qos.inservice", 0L);
    private long emergencyOnlyMs = PrefsKeys.getLong("qos.emergencyonly", 0L);
    private long outOfServiceMs = PrefsKeys.getLong("qos.outofservice", 0L);
    private long powerOffMs = PrefsKeys.getLong("qos.poweroff", 0L);
    /**
     * Wall-clock time of the last preference write; storeCounters measures its one-minute throttle
     * from it.
     */
    private long lastUpdateMs;
    /**
     * Current Android ServiceState code (0 in service, 1 out of service, 2 emergency only, 3 power
     * off), or -1 while not tracking; -1 matches no crediting branch, so no time is counted for
     * it.
     */
    private int serviceState;
    /**
     * Elapsed-realtime reading at the last state change; durations are measured on this clock,
     * while wall time only decides the midnight split.
     */
    private long lastElapsed = 0;

    public QosTracker() {
        // Day of the last daily store; falls back to the current time so a fresh install counts
        // from now.
        this.storeCalendar.setTimeInMillis(PrefsKeys.getLong("qos.last_db_store", SystemStats.getCurrentTimeMillis()));
        // Set to -1 when the telephony API holds no service state, so the first
        // onServiceStateChanged call only starts tracking.
        this.serviceState = ServiceRegistry.getTelephonyApi().getServiceState().getStateOrDefault(-1);
        // Starting the throttle here delays the first unforced preference write by more than a
        // minute.
        this.lastUpdateMs = SystemStats.getCurrentTimeMillis();
    }

    private void storeCounters(long timestampMs, long inServiceMs, long emergencyOnlyMs, long outOfServiceMs, long powerOffMs, boolean force) {
        try {
            // Preference writes are throttled to at most one per minute of wall-clock time unless
            // forced; the check uses abs so a clock stepping backwards also triggers a write.
            if (Math.abs(timestampMs - this.lastUpdateMs) > 60000 || force) {
                this.lastUpdateMs = timestampMs;
                PrefsEditor e = new PrefsEditor();
                e.putLong("qos.inservice", inServiceMs);
                e.putLong("qos.emergencyonly", emergencyOnlyMs);
                e.putLong("qos.outofservice", outOfServiceMs);
                e.putLong("qos.poweroff", powerOffMs);
                e.apply();
            }
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    /**
     * Replaces the in-memory day map with the stored one; if reading throws, the current map stays
     * and the error is logged.
     */
    public void restoreFromDatabase(MeasurementStore measurementStore) {
        try {
            this.dailyStats = measurementStore.getQosMap();
        } catch (Exception e) {
            Logger.logThrowable("RO.QOS", e, "restore from database: QOS.deserialize");
        }
    }

    /**
     * Returns the part of the monotonic time since lastElapsed that belongs to today. If the last
     * change was on an earlier day, the interval is split in proportion to wall time: the share
     * before today's midnight is credited to the active state and the rest is returned. Example:
     * last change at 23:00, now 01:00, 2 h elapsed: deltaMs 7,200,000, offsetMs 3,600,000,
     * allocated 3,600,000*7,200,000/7,200,000 = 3,600,000, so one hour goes to the earlier day and
     * one hour is returned.
     */
    private long apportionElapsed(long elapsedRealtime) {
        this.tempCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        long elapsed;
        if (this.stateCalendar.get(6) == this.tempCalendar.get(6)) {
            return elapsedRealtime - this.lastElapsed;
        }
        // Time since today's midnight, built from the hour, minute and second fields; milliseconds
        // are ignored, so the split can be off by under a second.
        long offsetMs = (long) ((this.tempCalendar.get(11) * 3600000) + (this.tempCalendar.get(12) * 60000) + (this.tempCalendar.get(13) * 1000));
        long deltaMs = this.tempCalendar.getTimeInMillis() - this.stateCalendar.getTimeInMillis();
        long allocated = 0;
        // A negative delta means the wall clock moved backwards; nothing goes to the earlier day
        // and the whole interval is returned.
        if (deltaMs < 0) {
            elapsed = elapsedRealtime - this.lastElapsed;
        } else {
            long totalElapsed = elapsedRealtime - this.lastElapsed;
            // Multiplying before dividing keeps precision in the integer share.
            allocated = ((deltaMs - offsetMs) * totalElapsed) / deltaMs;
            elapsed = totalElapsed - allocated;
        }
        int state = this.serviceState;
        if (state == 0) {
            this.inServiceMs += allocated;
        } else if (state == 1) {
            this.outOfServiceMs += allocated;
        } else if (state == 2) {
            this.emergencyOnlyMs += allocated;
        } else if (state == 3) {
            this.powerOffMs += allocated;
        }
        // Runs after crediting, so a newly created snapshot includes the pre-midnight share; a
        // snapshot that already exists is kept unchanged.
        updateDailyStats();
        return elapsed;
    }

    /**
     * Folds the time not yet reported into the qos_connect baselines just before the totals are
     * zeroed. Each baseline becomes the negated unreported amount, so buildReport's total minus
     * baseline still includes it. Example: inServiceMs 5,000 with baseline 2,000 stores -3,000;
     * after the reset and 1,000 more ms, buildReport reports (1,000 + 3,000)/1000 = 4 s.
     */
    private void reportConnectDelta() {
        try {
            long millis = this.inServiceMs - PrefsKeys.getLong("qos_connect.inservice", 0L);
            long emergencyDelta = this.emergencyOnlyMs - PrefsKeys.getLong("qos_connect.emergencyonly", 0L);
            long outOfServiceDelta = this.outOfServiceMs - PrefsKeys.getLong("qos_connect.outofservice", 0L);
            long powerOffDelta = this.powerOffMs - PrefsKeys.getLong("qos_connect.poweroff", 0L);
            long en = -millis;
            long ee = -emergencyDelta;
            long nn = -outOfServiceDelta;
            long nu = -powerOffDelta;
            PrefsEditor e = new PrefsEditor();
            e.putLong("qos_connect.inservice", en);
            e.putLong("qos_connect.emergencyonly", ee);
            e.putLong("qos_connect.outofservice", nn);
            e.putLong("qos_connect.poweroff", nu);
            e.apply();
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    /**
     * Files the snapshot under the store day rather than the current day, so a snapshot taken
     * after midnight lands on the day being closed. Totals are truncated to whole seconds when the
     * snapshot is created.
     */
    private void updateDailyStats() {
        if (this.todayStats == null) {
            this.todayStats = new QosCounters((int) (this.inServiceMs / 1000), (int) (this.emergencyOnlyMs / 1000), (int) (this.outOfServiceMs / 1000), (int) (this.powerOffMs / 1000));
        }
        int today = this.storeCalendar.get(6);
        if (this.dailyStats.containsKey(Integer.valueOf(today))) {
            this.dailyStats.remove(Integer.valueOf(today));
            this.dailyStats.put(Integer.valueOf(today), this.todayStats);
            return;
        }
        this.dailyStats.put(Integer.valueOf(today), this.todayStats);
    }

    /**
     * Replays the current state as a fresh report, which credits time up to now and persists it
     * (throttled) without changing state.
     */
    public void reportCurrentState() {
        ServiceState state = new ServiceState();
        state.setState(this.serviceState);
        onServiceStateChanged(state);
    }

    /**
     * Credits the time since the last change to the state that was active, and only then switches
     * to newState; the order matters because crediting reads the old serviceState.
     */
    public void onServiceStateChanged(ServiceState newState) {
        try {
            // Any SIM state other than 5 stops tracking, and the time until tracking restarts is
            // credited to no state.
            if (ServiceRegistry.getTelephonyApi().getSimState() != 5) {
                this.serviceState = -1;
            } else if (this.serviceState == -1) {
                this.serviceState = newState.getState();
                this.lastElapsed = SystemStats.getElapsedRealtime();
                this.tempCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
                // If the totals belong to an earlier day, take a snapshot so the next task run can
                // store it and roll the day over.
                if (this.storeCalendar.get(6) != this.tempCalendar.get(6)) {
                    updateDailyStats();
                    this.stateCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
                }
            } else {
                long elapsed = SystemStats.getElapsedRealtime();
                long deltaMs = apportionElapsed(elapsed);
                int state = this.serviceState;
                if (state == 0) {
                    this.inServiceMs += deltaMs;
                } else if (state == 1) {
                    this.outOfServiceMs += deltaMs;
                } else if (state == 2) {
                    this.emergencyOnlyMs += deltaMs;
                } else if (state == 3) {
                    this.powerOffMs += deltaMs;
                }
                // Unforced, so preferences are written at most about once a minute.
                storeCounters(SystemStats.getCurrentTimeMillis(), this.inServiceMs, this.emergencyOnlyMs, this.outOfServiceMs, this.powerOffMs, false);
                this.serviceState = newState.getState();
                // Reusing the reading taken above keeps the next interval contiguous with this
                // one.
                this.lastElapsed = elapsed;
                this.stateCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Starts a new day: zeroes the totals, records now as the store day in both preferences and
     * storeCalendar, and forces the zeros past the write throttle.
     */
    private void resetAndStore() {
        this.outOfServiceMs = 0;
        this.powerOffMs = 0;
        this.emergencyOnlyMs = 0;
        this.inServiceMs = 0;
        long currentTime = SystemStats.getCurrentTimeMillis();
        try {
            PrefsEditor e = new PrefsEditor();
            e.putLong("qos.last_db_store", currentTime);
            e.apply();
            this.storeCalendar.setTimeInMillis(currentTime);
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
        storeCounters(currentTime, 0, 0, 0, 0, true);
    }

    /**
     * Keeps about the last 60 days of keys, treats keys at or after today as last year's, and
     * removes today's own key. Example: today 100 removes keys below 40 and from 100 up, keeping
     * 40 to 99; today 20 removes 20 to 324, keeping 1 to 19 and 325 onward.
     */
    private void pruneOldStats() {
        this.tempCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        int today = this.tempCalendar.get(6);
        // Keys are collected first because removing from the map while iterating one of its live
        // key views would fail.
        Set<Integer> toRemove = new HashSet<>();
        if (today > 60) {
            toRemove.addAll(this.dailyStats.headMap(Integer.valueOf(today - 60)).keySet());
            toRemove.addAll(this.dailyStats.tailMap(Integer.valueOf(today)).keySet());
        } else {
            toRemove.addAll(this.dailyStats.subMap(Integer.valueOf(today), Integer.valueOf(today + 305)).keySet());
        }
        for (Integer i : toRemove) {
            this.dailyStats.remove(i);
        }
    }

    /**
     * Gives the share of in-service time over the window days before today plus the running
     * totals; power-off time is left out of the total. Example: stored 3,600 s in service and 400
     * s emergency only, with zero running totals, gives 3,600,000*100/4,000,000 = 90.0. Returns
     * null when no time has been counted.
     */
    public Double getInServicePercent() {
        long fsTimeMs = 0;
        long totalTimeMs = 0;
        for (Integer dayKey : collectWindowKeys(this.dailyStats)) {
            QosCounters c = this.dailyStats.get(dayKey);
            if (c != null) {
                totalTimeMs += (long) ((c.getEmergencyOnly() + c.getInService() + c.getOutOfService()) * 1000);
                fsTimeMs += (long) (c.getInService() * 1000);
            }
        }
        long totalTimeMs2 = totalTimeMs + this.emergencyOnlyMs + this.inServiceMs + this.outOfServiceMs;
        long fsTimeMs2 = fsTimeMs + this.inServiceMs;
        Double percent = null;
        if (totalTimeMs2 > 0) {
            percent = Double.valueOf((((double) fsTimeMs2) * 100.0d) / ((double) totalTimeMs2));
        }
        return percent;
    }

    /**
     * Clears all totals and day snapshots and restarts both clocks at now, so the next state
     * change counts only time after this call; the qos_connect baselines are left as they are.
     */
    public void reset() {
        this.outOfServiceMs = 0;
        this.emergencyOnlyMs = 0;
        this.inServiceMs = 0;
        this.powerOffMs = 0;
        PrefsEditor e = new PrefsEditor();
        e.putLong("qos.inservice", this.inServiceMs);
        e.putLong("qos.emergencyonly", this.emergencyOnlyMs);
        e.putLong("qos.outofservice", this.outOfServiceMs);
        e.putLong("qos.poweroff", this.powerOffMs);
        e.apply();
        this.dailyStats.clear();
        this.lastElapsed = SystemStats.getElapsedRealtime();
        this.stateCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        this.storeCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
    }

    /**
     * Brings the totals up to date. If a snapshot exists for yesterday's day of year, appends it
     * as QOS{v{2}e{time#in#emergency#out#powerOff}} in seconds, stamped yesterday at 23:00:00.000;
     * otherwise appends nothing.
     */
    public void appendSummary(StringBuilder sb) {
        reportCurrentState();
        tempCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis() - 86400000);
        QosCounters oc = dailyStats.get(tempCalendar.get(6));
        if (oc != null) {
            sb.append("QOS{v{2}");
            tempCalendar.set(11, 23);
            tempCalendar.set(12, 0);
            tempCalendar.set(13, 0);
            tempCalendar.set(14, 0);
            sb.append("e{");
            sb.append(DateUtil.formatTimestamp(tempCalendar.getTimeInMillis()));
            sb.append("#");
            sb.append(oc.getInService());
            sb.append("#");
            sb.append(oc.getEmergencyOnly());
            sb.append("#");
            sb.append(oc.getOutOfService());
            sb.append("#");
            sb.append(oc.getPowerOff());
            sb.append("}}");
        }
    }

    /**
     * Reports the seconds gained in each state since the previous call (totals minus qos_connect
     * baselines), then stores the current totals as the new baselines, so each interval is
     * reported once. The last field is the current state code. The closing brace is added in
     * finally, so an exception still yields a closed, partial group.
     */
    public StringBuilder buildReport() {
        reportCurrentState();
        StringBuilder sb = new StringBuilder();
        sb.append("qos{");
        try {
            long connect_inservice = PrefsKeys.getLong("qos_connect.inservice", 0L);
            long connect_emergency = PrefsKeys.getLong("qos_connect.emergencyonly", 0L);
            long connect_outofservice = PrefsKeys.getLong("qos_connect.outofservice", 0L);
            long connect_poweroff = PrefsKeys.getLong("qos_connect.poweroff", 0L);
            // Division truncates, and the sub-second remainder is not carried to the next report
            // because the baseline becomes the full millisecond totals.
            long inService = (long) ((int) ((this.inServiceMs - connect_inservice) / 1000));
            long emergency = (long) ((int) ((this.emergencyOnlyMs - connect_emergency) / 1000));
            long outOfService = (long) ((int) ((this.outOfServiceMs - connect_outofservice) / 1000));
            long poweroff = (long) ((int) ((this.powerOffMs - connect_poweroff) / 1000));
            PrefsEditor e = new PrefsEditor();
            e.putLong("qos_connect.inservice", this.inServiceMs);
            e.putLong("qos_connect.emergencyonly", this.emergencyOnlyMs);
            e.putLong("qos_connect.outofservice", this.outOfServiceMs);
            e.putLong("qos_connect.poweroff", this.powerOffMs);
            e.apply();
            sb.append(inService);
            sb.append("#");
            sb.append(emergency);
            sb.append("#");
            sb.append(outOfService);
            sb.append("#");
            sb.append(poweroff);
            sb.append('#');
            sb.append(this.serviceState);
        } catch (Exception ex) {
            Monitor.logError(ex);
        } finally {
            sb.append("}");
        }
        return sb;
    }

    @Override
    public void process(MeasurementStore db) {
        QosCounters current = this.todayStats;
        if (current != null && db.saveQos(current, this.lastDay, 60)) {
            rollOverDay();
        }
    }

    @Override
    public boolean shouldRun() {
        if (this.todayStats == null) {
            return false;
        }
        this.lastDay = this.storeCalendar.get(6);
        return true;
    }

    @Override
    public void finish() {
        this.todayStats = null;
    }

    /**
     * Order matters: reportConnectDelta reads the totals before resetAndStore zeroes them, and
     * pruning runs after the store day has moved to now.
     */
    private void rollOverDay() {
        this.todayStats = null;
        reportConnectDelta();
        resetAndStore();
        pruneOldStats();
    }

    /**
     * Returns the keys from the start day up to, but excluding, today. When the window crosses the
     * year boundary the start is larger than today, so keys below today and keys from the start
     * upward are combined. Example: today 10 gives a start of 345 or 346, depending on leap year.
     */
    private static Set<Integer> collectWindowKeys(TreeMap<Integer, ?> series) {
        int[] w = getWindowDays();
        if (w[0] <= w[1]) {
            return series.subMap(Integer.valueOf(w[0]), Integer.valueOf(w[1])).keySet();
        }
        Set<Integer> toRemove = new HashSet<>();
        toRemove.addAll(series.headMap(Integer.valueOf(w[1])).keySet());
        toRemove.addAll(series.tailMap(Integer.valueOf(w[0])).keySet());
        return toRemove;
    }

    /**
     * Returns {day of year 30 days ago, today's day of year}; Calendar.add carries the subtraction
     * across the year boundary.
     */
    private static int[] getWindowDays() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(com.tm.connectivity.SystemStats.getCurrentTimeMillis());
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        int x = cal.get(6);
        cal.add(6, -30);
        return new int[]{cal.get(6), x};
    }
}
