package com.ixvoza.netperform.data;

import com.tm.async.AsyncRequest;
import com.tm.consent.Preconditions;
import com.tm.monitoring.QosReporter;
import com.tm.monitoring.RatTraceData;
import com.tm.network.TrafficCounter;
import com.tm.tasklog.ReportExtras;
import com.tm.timeutil.TimeSpan;
import com.tm.trace.rat.DailyRatTraces;
import com.tm.traffic.usage.TrafficSummary;
import com.ixvoza.netperform.NetPerformException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data results an app can request: the mobile data usage of the device and the share of each
 * radio access technology per day.
 */
public class NetPerformData {

    /**
     * The connections a radio access technology share is computed over.
     */
    public enum RadioAccessTechnology {
        /** Mobile and Wi-Fi connections. */
        MOBILE_AND_WIFI,
        /** Mobile connections only; Wi-Fi is left out. */
        MOBILE_ONLY
    }

    /**
     * Requests the mobile data usage (received plus sent bytes) of the days from the day of
     * startTime up to endTime, from the system's network statistics (Android N on) or the usage
     * tracker's day counters. The days are read in the background; the listener is called once,
     * on the main thread. When the usage can't be read (no measurement component, invalid
     * timestamps) it gets a usage of 0 bytes. After {@code stop} the background work is paused:
     * the request is dropped and the listener is not called.
     *
     * @param startTime start of the range, in milliseconds since the epoch
     * @param endTime   end of the range, in milliseconds since the epoch; after startTime
     * @param listener  the listener for the result
     * @return the handle to cancel the request
     * @throws NetPerformException if the listener is null
     */
    public static DataRequest requestDataUsage(final long startTime, final long endTime,
                                               final DataUsageRequestListener listener) throws NetPerformException {
        ReportExtras.logApiCall("NetPerformData", "requestDataUsage", ReportExtras.getElapsedRealtime());
        Preconditions.requireNonNull(listener, "listener");

        AsyncRequest<DataUsage> request = new AsyncRequest<>(() -> sumMobileUsage(TimeSpan.of(startTime, endTime)));
        return request.execute(new AsyncRequest.ResultObserver<DataUsage>() {
            @Override
            public void onSuccess(DataUsage result) {
                listener.onRequestFinished(result);
            }

            @Override
            public void onError(Throwable error) {
                // Errors are reported as an empty usage, so the listener is always called once.
                listener.onRequestFinished(new DataUsage(0L));
            }
        });
    }

    private static DataUsage sumMobileUsage(TimeSpan timeSpan) {
        // Null while the measurement is not running; the NullPointerException reaches onError.
        QosReporter reporter = QosReporter.getInstance();
        long bytes = 0L;
        for (TrafficSummary day : reporter.getRecords(timeSpan)) {
            TrafficCounter counter = day.getMobileTraffic();
            bytes += counter.mobileRx + counter.mobileTx;
        }
        return new DataUsage(bytes);
    }

    /**
     * Returns the share of each radio access technology in the time recorded on each of the last
     * days, today included, oldest day first. A day without data has shares of -1 (see
     * {@link RATShare#hasData()}).
     *
     * @param days       number of days, 1 to 35
     * @param technology the connections the shares are computed over
     * @return one share per day, with the start of the day as its timestamp
     * @throws NetPerformException if technology is null
     * @throws IllegalArgumentException if days is out of range
     */
    public static List<RATShare> getRATShares(final int days, final RadioAccessTechnology technology)
            throws NetPerformException {
        ReportExtras.logApiCall("NetPerformData", "getRATShares", "days=" + days, ReportExtras.getElapsedRealtime());
        Preconditions.requireNonNull(technology, "technology");

        List<RATShare> shares = new ArrayList<>();
        for (Map.Entry<Long, RatTraceData> day : new DailyRatTraces(days, technology).getDailyTraces().entrySet()) {
            RatTraceData data = day.getValue();
            shares.add(new RATShare(day.getKey(), data.getPercent2G(), data.getPercent3G(), data.getPercent4G(),
                    data.getPercent5G(), data.getPercentWifi()));
        }
        return shares;
    }
}
