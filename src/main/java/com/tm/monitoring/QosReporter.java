package com.tm.monitoring;

import com.tm.async.AsyncRequest;
import com.tm.async.Cancelable;
import com.tm.async.Schedulers;
import com.tm.radio.NetworkConfig;
import com.tm.consent.MeasurementStore;
import com.tm.consent.Preconditions;
import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;
import com.tm.listeners.ListenerBase;
import com.tm.monitoring.battery.ActivityMonitor;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.monitoring.usage.TimeAligner;
import com.tm.monitoring.usage.UsageAggregator;
import com.tm.signal.NetworkStateNotifier;
import com.tm.signal.SignalStrengthMeter;
import com.tm.speedtest.config.TestTrigger;
import com.tm.traffic.usage.TrafficDataProvider;
import com.tm.traffic.usage.TrafficSummary;
import com.ixvoza.netperform.NetPerformException;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class QosReporter {
    static final ListenerNotifier notifier = new ListenerNotifier();
    private NetworkStateNotifier networkStateNotifier = null;
    private SignalStrengthMeter signalStrengthMeter = null;

    QosReporter() {
        //default constructor
    }



    /**
     * Returns the instance
     *
     * @return The instance or null.
     */
    public static QosReporter getInstance() {
        // Null whenever monitoring is not running; callers must check.
        return Monitor.getMonitorComponent() != null ? Monitor.getMonitorComponent().getQosReporter() : null;
    }

    /**
     * Returns connection test breakdown for specified time span
     *
     * @param timeSpan - the time span
     *
     * @return six counts: groups 0, 1 and 2 with mode 0, then groups 0, 1 and 2 with mode 1
     */
    public int[] getBreakdown(final TimeSpan timeSpan) {
        return computeCounts(timeSpan.getStart(), timeSpan.getEnd(), new int[]{0},
                new int[]{1}, new int[]{2});
    }

    private int[] computeCounts(final long start, final long end, final int[] firstGroup, final int[] secondGroup,
                                final int[] thirdGroup) {

        // Layout: indices 0-2 are groups 0, 1 and 2 with mode 0; indices 3-5 are the same groups
        // with mode 1.
        final int[] counts = {0, 0, 0, 0, 0, 0};

        // Throws NullPointerException if the data aggregator is not yet initialized.
        final MeasurementStore v = Monitor.getMeasurementStore();

        final int wifiSuccess = v.sumCdr(start, end, firstGroup, 0);
        final int wifiTotal = v.sumCdr(start, end, secondGroup, 0);

        final int cellularSuccess = v.sumCdr(start, end, thirdGroup, 0);

        counts[0] = wifiSuccess;
        counts[1] = wifiTotal;
        counts[2] = cellularSuccess;

        final int wifiFailed = v.sumCdr(start, end, firstGroup, 1);
        final int wifiFailedTotal = v.sumCdr(start, end, secondGroup, 1);

        final int cellularFailed = v.sumCdr(start, end, thirdGroup, 1);

        counts[3] = wifiFailed;
        counts[4] = wifiFailedTotal;
        counts[5] = cellularFailed;

        return counts;
    }

    /**
     * Returns the list of traffic records for a specific date range
     *
     * @param timeSpan - the time span
     *
     * @return the list of traffic records for a specific date range
     *
     * @throws IllegalArgumentException if time stamps are invalid.
     */
    public List<TrafficSummary> getRecords(final TimeSpan timeSpan)
            throws IllegalArgumentException {
        TimestampValidator.validate(timeSpan);
        return TrafficDataProvider.getInstance().getDailySummariesForRange(timeSpan);
    }

    /**
     * returns filtered traffic records for a specific date range
     *
     * @param timeSpan - the time span
     * @param filter   - the filter applied to the records
     *
     * @return the list of traffic records for a specific date range
     *
     * @throws IllegalArgumentException if time stamps are invalid.
     */
    public List<UsageAggregator.Bucket> getFilteredRecords(final TimeSpan timeSpan, final TimeAligner filter)
            throws IllegalArgumentException {

        TimestampValidator.validate(timeSpan);
        return new UsageAggregator().buildSeries(timeSpan, filter);
    }


    public TreeMap<Long, BatteryStatus> getTimeSeries(final int days) {
        // Throws NullPointerException when no monitor component exists; only the activity monitor
        // is null-checked.
        final ActivityMonitor qosMonitor = Monitor.getMonitorComponent().getActivityMonitor();
        if (qosMonitor != null) {
            return qosMonitor.getSamples(days);
        } else {
            return new TreeMap<>();
        }

    }

    /**
     * Return the percentage of successful connection tests for specified {@link NetworkConfig.NetworkType}
     *
     * @param category - the Category
     *
     * @return the actual percentage
     */
    public Double getPercentage(final NetworkConfig.NetworkType category) {
        return getPercentageForDays(category, 30);
    }

    /**
     * Days must be 1..30. The window starts at the start of the day numberOfDays-1 days ago, so 1
     * means today only. Null when not monitoring or when there are no tests.
     */
    public Double getPercentageForDays(final NetworkConfig.NetworkType category, final int numberOfDays) throws NetPerformException {
        Preconditions.requireInRange(numberOfDays, 1, 30, "numberOfDays");

        if (Monitor.getMonitorComponent() != null) {
            final long timestamp = DateUtil.getDaysAgoStart(numberOfDays - 1);
            final int total = Monitor.getMeasurementStore().countConnectTests(timestamp, category);

            final int failed = Monitor.getMeasurementStore().countFailedConnectTests(timestamp, category);

            if (total > 0) {
                // For example, 8 tests with 1 failure gives 100*7/8 = 87.5.
                final double percentage = 100d * (total - failed) / total;
                return roundTwoDecimals(percentage);
            }
        }
        return null;
    }

    static double roundTwoDecimals(final double percentage) {
        // Rounds half up to two places, e.g. 87.456 becomes 8746 and then 87.46.
        return (double) Math.round(percentage * 100) / 100;
    }

    public Long getCount(final TimeSpan timeSpan, final TestTrigger testTrigger) {
        return Monitor.getMeasurementStore().sumTraffic(timeSpan, testTrigger);
    }


    private static class ListenerNotifier extends ListenerBase<QosListener> {
        private static Cancelable task;

        @Override
        public void onStart() {
            // Notification is delayed 150 ms on the main thread. The task field is static, so only
            // the latest scheduled task can be cancelled.
            task = Schedulers.getMainScheduler().schedule(this::notifyListeners, 150L, TimeUnit.MILLISECONDS);
        }

        private void notifyListeners() {
            final QosReporter qosReporter = QosReporter.getInstance();

            if (qosReporter != null) {
                synchronized (this) {
                    dispatchTo(qosReporter);
                    clear();
                }

            }
        }

        @Override
        public void onStop() {
            // Throws NullPointerException if stopped before ever starting.
            task.cancel();
        }

        private synchronized void dispatchTo(final QosReporter qosReporter) {
            for (final QosListener qosListener : getListeners()) {
                qosListener.onQosUpdated(qosReporter);
            }
        }
    }

    /**
     * A listener for updates to QosReporter
     */
    public interface QosListener {
        void onQosUpdated(QosReporter qosReporter);
    }

    static class QosRequestObserver implements AsyncRequest.ResultObserver<TreeMap<Long, QOSBreakdown>> {
        QOSRequestListener listener;

        @Override
        public void onSuccess(TreeMap<Long, QOSBreakdown> result) {
            listener.onRequestFinished(result);
        }

        @Override
        public void onError(Throwable error) {
            // Errors are reported as an empty result, so the listener is always called exactly once.
            listener.onRequestFinished(new TreeMap<>());
        }
    }
  }
