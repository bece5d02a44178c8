/*
 * Analyzes one burst of traffic snapshots and hands the result to a BurstReporter. run first
 * requires at least two snapshots whose first and last timestamps are more than 2000 apart.
 * analyze then fills the shared fields: screen state, score, highest audio state, top peak rates,
 * the UID that dominated the burst (or else the most recently used package), and total and per-app
 * deltas and rates. The reporter receives this analyzer and reads those fields, so analyze must
 * finish first. Finding the top app can block the calling thread for a minute while it samples
 * again.
 */
package com.tm.bgtraffic;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.os.Build;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class TrafficAnalyzer implements Runnable {
    private List<TrafficSample> snapshots;
    /**
     * first opens the burst, second is the baseline for per-app figures, and last closes the
     * burst.
     */
    TrafficSample first, second, last;
    private String tag;
    int rxDelta, txDelta;
    int rxRate, txRate;
    int appRxDelta, appTxDelta;
    int appRxRate, appTxRate;
    int importance = -1;
    int screenState = -1;
    /**
     * The score adds 1 when the screen was off at the first snapshot and 4 when the highest audio
     * state is 3, so it ranges from 0 to 5.
     */
    int score = 0;
    TreeSet<Integer> peaks = new TreeSet<>();

    private AppTrafficSample topApp = null;
    private String topPackage = "";
    private final JsonBuilder report;
    private final AppTrafficCollector collector;

    TrafficAnalyzer(List<TrafficSample> snapshots, String tag, JsonBuilder report, AppTrafficCollector collector) {
        this.snapshots = snapshots;
        this.tag = tag;
        this.report = report;
        this.collector = collector;
    }

    @Override
    public void run() {
        if (snapshots == null || snapshots.size() < 2) return;
        first = snapshots.get(0);
        second = snapshots.get(1);
        last = snapshots.get(snapshots.size() - 1);

        if (!isSpanValid(first, second, last)) return;

        analyze(snapshots);

        BurstReporter reporter = new BurstReporter(this, tag);
        reporter.report();
    }

    private void analyze(List<TrafficSample> snapshots) {
        screenState = screenStateOf(first);
        if (screenState == 0) score++;
        importance = maxImportance(snapshots);
        if (importance == 3) score += 4;
        peaks = selectPeaks(snapshots, 5);
        // The app search starts at the second snapshot, so per-app figures leave out the first
        // interval.
        topApp = findTopApp(second, last, collector);
        if (topApp == null) {
            // topPackage is filled only when no app was confirmed, and below Lollipop this
            // replaces "" with null.
            topPackage = findForegroundPackage(second, last);
        }
        computeRates(first, last);
        computeAppRates(topApp, second, last);
    }

    static AppTrafficSample findTopApp(TrafficSample first, TrafficSample last, AppTrafficCollector collector) {
        AppTrafficSample topApp = findTopDelta(first.appSamples, last.appSamples);
        // When no UID grew between the two snapshots, this waits and resamples, but only with a
        // collector and a non-empty earlier app map.
        if (topApp == null && collector != null && !first.appSamples.isEmpty()) {
            topApp = sampleAndFindApp(first, last, collector);
        }
        topApp = confirmedTopApp(first, last, topApp);
        return topApp;
    }

    private String findForegroundPackage(TrafficSample first, TrafficSample last) {
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // The query looks back from the last snapshot by at least 10000, or by the whole burst
            // if it is longer.
            long queryPeriod = Math.max(last.timestamp - first.timestamp, 10000);
            List<UsageStats> stats = ServiceRegistry.getUsageStatsApi()
                    .queryUsageStats(UsageStatsManager.INTERVAL_BEST, last.timestamp - queryPeriod, last.timestamp);
            return mostRecentPackage(stats);
        } else {
            return null;
        }
    }

    private String mostRecentPackage(List<UsageStats> stats) {
        if (stats.size() > 0) {
            SortedMap<Long, UsageStats> sortedStats = new TreeMap<>();
            for (UsageStats us : stats) {
                sortedStats.put(us.getLastTimeUsed(), us);
            }
            if (!sortedStats.isEmpty()) {
                return sortedStats.get(sortedStats.lastKey()).getPackageName();
            }
        }
        return null;
    }

    private static AppTrafficSample confirmedTopApp(TrafficSample first, TrafficSample last, AppTrafficSample topApp) {
        // The app must appear in both maps. Example: totals of 1000 kB rx and 200 kB tx make
        // receive dominant, so an app with 750 kB passes (7500 > 7000) but one with 700 kB fails.
        // Equal totals confirm nothing.
        if (topApp != null && first.appSamples.containsKey(topApp.uid) && last.appSamples.containsKey(topApp.uid)) {
            long totalRx = (last.rxBytes - first.rxBytes) / 1000;               // totals over the burst, in kB
            long totalTx = (last.txBytes - first.txBytes) / 1000;
            long topAppRx = (last.appSamples.get(topApp.uid).mobileBytes - first.appSamples.get(topApp.uid).mobileBytes) / 1000;
            long topAppTx = (last.appSamples.get(topApp.uid).wifiBytes - first.appSamples.get(topApp.uid).wifiBytes) / 1000;
            // the top app must carry more than 70% of the dominant direction
            if ( (totalRx > totalTx && topAppRx * 10 > totalRx * 7)
                || (totalRx < totalTx && topAppTx * 10 > totalTx * 7) ) {
                return topApp;
            }
        }
        return null;
    }

    private static AppTrafficSample sampleAndFindApp(TrafficSample first, TrafficSample last, AppTrafficCollector collector) {
        try {
            Thread.sleep(60000);    // wait a minute, then sample the apps again
        } catch (InterruptedException e) {
            Monitor.logError(e);
        }
        // This overwrites the last snapshot's app map, so confirmation and computeAppRates use the
        // fresh reading.
        last.appSamples = collector.getSamples();
        return findTopDelta(first.appSamples, last.appSamples);
    }

    private void computeRates(TrafficSample first, TrafficSample last) {
        long nanos = last.timestamp - first.timestamp;
        // Example: a gain of 2,500,000 bytes gives a delta of 2500, and over a timestamp
        // difference of 4000 it gives a rate of 8 * 2,500,000 / 4000 = 5000.
        rxDelta = (int)(last.rxBytes - first.rxBytes) / 1000;
        txDelta = (int)(last.txBytes - first.txBytes) / 1000;
        rxRate = (int)(8 * (last.rxBytes - first.rxBytes) / nanos);
        txRate = (int)(8 * (last.txBytes - first.txBytes) / nanos);
    }

    private void computeAppRates(AppTrafficSample topApp, TrafficSample second, TrafficSample last) {
        long nanos = last.timestamp - second.timestamp;
        // Without a confirmed top app present in both maps, the app deltas and rates keep their
        // default 0.
        if (topApp != null && last.appSamples.containsKey(topApp.uid) && second.appSamples.containsKey(topApp.uid)) {
            appRxDelta = (int) (last.appSamples.get(topApp.uid).mobileBytes - second.appSamples.get(topApp.uid).mobileBytes) / 1000;
            appTxDelta = (int) (last.appSamples.get(topApp.uid).wifiBytes - second.appSamples.get(topApp.uid).wifiBytes) / 1000;
            appRxRate = (int) (8 * (last.appSamples.get(topApp.uid).mobileBytes - second.appSamples.get(topApp.uid).mobileBytes) / nanos);
            appTxRate = (int) (8 * (last.appSamples.get(topApp.uid).wifiBytes - second.appSamples.get(topApp.uid).wifiBytes) / nanos);
        }
    }

    static boolean isSpanValid(TrafficSample a, TrafficSample b, TrafficSample c) {
        if (a == null || b == null || c == null) return false;
        // A zero first timestamp fails. Only the first and last timestamps set the span, and the
        // middle snapshot is only checked for null.
        if (a.timestamp == 0) return false;
        return c.timestamp - a.timestamp > 2000;
    }

    static int screenStateOf(TrafficSample sample) {
        if (sample.screenOn == null) return -1;
        return sample.screenOn ? 1 : 0;
    }

    static int maxImportance(List<TrafficSample> samples) {
        int max = -1;
        if (samples != null && !samples.isEmpty()) {
            for (TrafficSample sample : samples) {
                // The largest audioState across the snapshots becomes the importance, and it stays
                // -1 when there are no snapshots.
                if (sample.audioState > max) max = sample.audioState;
            }
        }
        return max;
    }

    static AppTrafficSample findTopDelta(HashMap<Integer, AppTrafficSample> first, HashMap<Integer, AppTrafficSample> last) {
        AppTrafficSample topApp = null;
        long topDelta = 0;
        if (first != null && !first.isEmpty() && last != null && !last.isEmpty()) {
            // Only UIDs present in both maps are compared, each by its larger growing direction.
            // The sample from the earlier map with the biggest growth wins. UIDs that did not grow
            // are never chosen, which can give null. Ties go to whichever HashMap entry comes
            // first.
            for (Map.Entry<Integer, AppTrafficSample> sample : first.entrySet()) {
                if (last.containsKey(sample.getKey())) {
                    AppTrafficSample lastSample = last.get(sample.getKey());
                    long rxDiff = lastSample.mobileBytes - sample.getValue().mobileBytes;
                    long txDiff =lastSample.wifiBytes - sample.getValue().wifiBytes;
                    if (rxDiff > txDiff && rxDiff > topDelta) {
                        topDelta = rxDiff;
                        topApp = sample.getValue();
                    }
                    else if (rxDiff <= txDiff && txDiff > topDelta) {
                        topDelta = txDiff;
                        topApp = sample.getValue();
                    }
                }
            }
        }
        return topApp;
    }

    static TreeSet<Integer> selectPeaks(List<TrafficSample> snapshots, int limit) {
        TreeSet<Integer> peaks = new TreeSet<>();
        if (limit > 0 && snapshots != null && !snapshots.isEmpty()) {
            boolean isRx = false;
            TrafficSample first = snapshots.get(0);
            TrafficSample last = snapshots.get(snapshots.size() - 1);
            // The direction is chosen once for the whole span, and it is receive only when receive
            // grew more than transmit.
            if (last.rxBytes - first.rxBytes > last.txBytes - first.txBytes) isRx = true;
            for (int i = 1; i < snapshots.size(); i++) {
                int rate = computeRate(snapshots.get(i - 1), snapshots.get(i), isRx);
                peaks.add(rate);
            }
            // The set drops duplicate rates, and pollFirst removes the smallest. Example: rates
            // 10, 40, 40, 20, 90, 5, 60 give {5,10,20,40,60,90}, which is trimmed to
            // {10,20,40,60,90}.
            while (peaks.size() > limit) {
                peaks.pollFirst();
            }
        }
        return peaks;
    }

    static int computeRate(TrafficSample s1, TrafficSample s2, boolean isRx) {
        long nanos = s2.timestamp - s1.timestamp;
        // A zero or backward time difference yields 0 instead of dividing by zero.
        if (nanos <= 0) return 0;
        long diff = isRx ? (s2.rxBytes - s1.rxBytes) : (s2.txBytes - s1.txBytes);
        return (int)(8 * diff / nanos);
    }

    AppTrafficSample getTopApp() {
        return topApp;
    }

    String getTopPackage() {
        return topPackage;
    }

    JsonBuilder getReport() {
        return report;
    }
}
