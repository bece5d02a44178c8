/*
 * Registers for app state on construction; attach registers the cell and scan listeners and starts
 * a fresh element, and detach unregisters them, commits and flushes. Each commit first counts a
 * serving cell change, then closes the current element, hands it to the shared SignalStrengthTrace
 * and adds its seconds to the histogram keyed by that element. Histograms and serving cell counts
 * are shared under lock and are written out and cleared when more than 15 minutes of time has
 * built up, on a day change, or on detach if storage is due.
 */
package com.tm.signal;

import android.telephony.TelephonyManager;

import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.timeutil.DateUtil;
import com.tm.listeners.AppStateListener;
import com.tm.listeners.AppStates;
import com.tm.listeners.CellListener;
import com.tm.listeners.ListenerRegistry;
import com.tm.listeners.ScanListener;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.signal.cell.CellSignalInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a signal strength histogram per network type and serving cell while the screen is on.
 * <p>
 * On each data signal strength change the current {@link SignalHistogramElement} is closed, its
 * duration is added to the {@link StrengthHistogram} of its network type and cell, and a new element
 * is started. Serving cell changes are counted separately.
 * <p>
 * Output format:
 * <pre>
 * SIGNALHISTO{v{2}h{nw{network type}ch{cell key}dt{time}e{level|seconds}...}...cc{hash{cell key}cnt{count}}...}
 * </pre>
 */
public class SignalHistogramRecorder implements CellListener, ScanListener, AppStateListener, TaggedMessage {
    /**
     * The element being timed; it is replaced on each data signal change and restarted in place on
     * data cell location changes or data disconnects.
     */
    private SignalHistogramElement current = null;
    /**
     * Static, so every recorder instance shares this reference and overwrites it on construction.
     */
    private static SignalStrengthTrace scheduler;
    /**
     * Committed interval time since the last write, in milliseconds; it is set back to zero
     * whenever the histograms are stored.
     */
    private long timeSpanMs = 0;
    /**
     * Synchronized for histogram Map access
     */
    private final Object lock = new Object();
    // ============================
    // =========== Histograms ==========
    // ============================
    private final HashMap<SignalHistogramElement, StrengthHistogram> histograms = new HashMap<>(10);
    /**
     * How often each cell key was seen as a newly changed serving cell.
     */
    private final HashMap<String, Integer> servingCellCounts = new HashMap<>(10);

    public SignalHistogramRecorder() {
        Monitor.getInstance().getListenerRegistry().register((AppStateListener)this);
        current = new SignalHistogramElement();
        scheduler = SignalStrengthTrace.getInstance();
    }

    public SignalStrengthTrace getScheduler() {
        return scheduler;
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cellLocation, int subId) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onROCellLocationChanged");
        // Only data-service events close the interval; the element then restarts its timing with
        // the new cell's key, which sets its serving cell flag when the key changed.
        if (cellLocation.hasServiceType(CellEvent.CellEventType.DATA)) {
            commitCurrent();
            if(current != null) current.updateCellInfo(cellLocation);
        }
    }

    @Override
    public void onSignalStrengthChanged(CellSignalInfo signalLevel, int subId) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onROSignalStrengthEvaluatedChanged");
        // The unknown-level correction has to come before the commit so the closed interval gets
        // the corrected level; only then does a new element start with the new level.
        if (signalLevel.hasType(CellEvent.CellEventType.DATA)) {
            evaluateSignalLevel(signalLevel);
            commitCurrent();
            current = new SignalHistogramElement(signalLevel);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType, int subId) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onDataConnectionStateChanged");
        // Only states other than connected commit; the element is then refreshed from the current
        // serving cell and connectivity.
        if(state == TelephonyManager.DATA_CONNECTED) return;
        commitCurrent();
        if(current != null) current.updateCellInfo((CellLocationInfo) null);
    }

    @Override
    public void onAttached(AppStates.AppStateEvent event) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onScreenOn");
        registerListeners();
        // A new element is started here, so time spent detached is never counted.
        current = new SignalHistogramElement();
    }

    @Override
    public void onDetached(AppStates.AppStateEvent event) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onScreenOff");
        unregisterListeners();
        commitCurrent();
        flushToStorage();
    }

    private void registerListeners() {
        ListenerRegistry registry = Monitor.getInstance().getListenerRegistry();
        registry.register((CellListener) this);
        registry.register((ScanListener) this);
    }

    private void unregisterListeners() {
        ListenerRegistry registry = Monitor.getInstance().getListenerRegistry();
        registry.unregister((ScanListener) this);
        registry.unregister((CellListener) this);
    }

    /**
     * Serving cell counting reads the flag set by the last refresh, so it must run before the next
     * updateCellInfo recomputes it.
     */
    private void commitCurrent() {
        recordServingCell();
        aggregate();
    }

    /**
     * Closes the current element and adds it to the data evaluator and to its histogram.
     */
    private void aggregate() {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "aggregateSignalStrengthHistogram");
        try {
            if(current == null) return;
            // The end time is the current time from SystemStats, the same clock the element
            // start uses.
            long now = SystemStats.getCurrentTimeMillis();
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "timestamp aggregation has finished: " + DateUtil.formatDateTime(now));
            current.setEndTime(now);
            scheduler.addSample(current);
            int deltaSec = current.getDurationSeconds();
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "time delta: " + deltaSec + " s");
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "signal level: " + current.getSignalStrength().getSignalLevel() + " dBm");
            // Zero-second intervals are skipped; e.g. a 90 s interval adds 90000 ms to timeSpanMs
            // and 90 s to its level's bucket, unless the histogram is from another day, where
            // StrengthHistogram.add ignores the element.
            if ((deltaSec > 0) && (deltaSec < 3600 * 1000)) {
                // Raw histogram aggregation
                timeSpanMs += (deltaSec * 1000);
                Logger.logInfo("RO.SignalStrengthHistogramTrace", "time span aggregation: " + timeSpanMs + " ms");
                synchronized (lock) {
                    StrengthHistogram histogram = getOrCreateHistogram(current);
                    // A histogram begun on another day of year forces storage regardless of the 15
                    // minute rule; Java monitors are re-entrant, so the nested synchronized blocks
                    // on lock can be entered here.
                    if(histogram.isDifferentDay(now)) persistIfDue(true);
                }
            }
        } catch (Exception e) {
            Monitor.logThrowable(e);
        }
    }

    /**
     * Looks up by element equality, so an element with a missing or empty cell key never matches
     * an existing entry and gets its own histogram.
     */
    StrengthHistogram getOrCreateHistogram(SignalHistogramElement recent) {
        StrengthHistogram histogram = histograms.get(recent);
        if (histogram == null) {
            histogram = new StrengthHistogram();
            histogram.add(recent);
            histograms.put(recent, histogram);
        } else {
            histogram.add(recent);
        }
        return histogram;
    }

    private void recordServingCell() {
        if(current == null) return;
        if(!current.isServingCellChanged()) return;

        String current_cellKey = current.getCellKey();
        synchronized (lock) {
            if (current_cellKey == null)
                return;

            Integer hashCount;
            Integer new_count;

            // A first sighting stores 1; a key seen before is incremented, e.g. 3 becomes 4.
            hashCount = 1;
            if (servingCellCounts.containsKey(current_cellKey)) {
                hashCount = servingCellCounts.get(current_cellKey).intValue();
                new_count = hashCount + 1;
            } else {
                new_count = hashCount;
            }

            servingCellCounts.put(current_cellKey, new_count);
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "New serving cell: " + current_cellKey + " Count: " + new_count);
        }
    }

    /**
     * Clears the whole signal histogram
     */
    private void clearHistograms() {
        synchronized (lock) {
            histograms.clear();
            servingCellCounts.clear();
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "Cleared Signal Strength Histogram");
        }
    }

    @Override
    public String getTag() {
        return "SIGNALHISTO";
    }

    @Override
    public String getVersion() {
        return "v{2}";
    }

    /**
     * Appends the histograms and the serving cell counts to the provided buffer and clears them afterwards.
     *
     * @param sb the buffer to append to
     */
    private void appendHistograms(StringBuilder sb) {
        // With no histograms nothing is written, not even the version, and the serving cell counts
        // are kept rather than written or cleared.
        if (histograms.isEmpty()) return;

        synchronized (lock) {
            sb.append(getVersion());

            for (Map.Entry<SignalHistogramElement, StrengthHistogram> pool : this.histograms.entrySet()) {
                // histogram per network info
                sb.append("h{");
                sb.append("nw{");
                sb.append(pool.getKey().getNetworkType());
                sb.append("}");
                sb.append("ch{");
                sb.append(pool.getKey().getCellKey());
                sb.append("}");

                StrengthHistogram histogram = pool.getValue();
                histogram.appendTo(sb);
                // closing histogram
                sb.append("}");
            }

            for (Map.Entry<String, Integer> pool : this.servingCellCounts.entrySet()) {
                // count per serving cell
                sb.append("cc{");
                // Cell with nwk info hashcode
                sb.append("hash{");
                sb.append(pool.getKey());
                sb.append("}");
                sb.append("cnt{");
                // recorded count
                sb.append(pool.getValue());
                sb.append("}");
                sb.append("}");
            }
        }

        // Clearing follows every append, so each call hands out the data once, including calls
        // through appendTo.
        clearHistograms();
    }

    /**
     * Wraps the histograms in the tag, e.g. SIGNALHISTO{} when there are none.
     */
    public void appendTo(StringBuilder sb) {
        if (sb == null) return;

        sb.append(getTag());
        sb.append("{");
        appendHistograms(sb);
        sb.append("}");
    }

    @Override
    public TaggedMessage.Dumpable getDumpable() {
        return null;
    }

    private void flushToStorage() {
        persistIfDue(false);
    }

    /**
     * Reset and write happen only when storage is due, meaning over 900000 ms, e.g. sixteen 60 s
     * intervals; otherwise data keeps building up.
     */
    private void persistIfDue(boolean persistDueToDayChange) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "toPersistentStorage()");
        if (isStorageDue() || persistDueToDayChange) {
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "toPersistentStorage() - can be stored! (time span aggregation = " + timeSpanMs + " ms," + " hasToBeStoredDirectly = " + persistDueToDayChange + ")");
            timeSpanMs = 0;
            StringBuilder strBuild = new StringBuilder(1024);
            appendHistograms(strBuild);
            Monitor.getInstance().storeMetadata(getTag(), strBuild.toString());
        }
    }

    /**
     * Check if signal value is UNKNOWN and correct it (if available but not yet reported) when
     * register in the SignalHistogramElement
     */
    private void evaluateSignalLevel(CellSignalInfo signalLevel) {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "evaluateSignalLevel");
        if (signalLevel != null && current != null) {
            CellSignalInfo currentLevel = current.getSignalStrength();
            if (currentLevel != null && currentLevel.isUnavailable() && !signalLevel.isUnavailable()) {
                // Only a reading within 30 s of the element's start, before or after it, replaces
                // the unknown level; e.g. start 10000 and reading 35000 differ by 25000 ms and
                // qualify.
                if (Math.abs(signalLevel.getTimestamp() - current.getStartTime()) < 30 * 1000) {
                    Logger.logInfo("RO.SignalStrengthHistogramTrace", "use current signal level: " + signalLevel.getSignalLevel() + " dBm" + " (instead of UNKNOWN)");
                    current.setSignalStrength(signalLevel);
                }
            }
        }
    }

    private boolean isStorageDue() {
        return timeSpanMs > 15 * 60 * 1000;
    }
}
