package com.tm.traffic.usage;

import android.os.Build;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.network.TrafficCounter;
import com.tm.system.api.TelephonySource;
import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Daily traffic of the device. From Android N the days come from the system's network usage data;
 * older versions read the day counters of the running usage tracker.
 */
public class TrafficDataProvider {
    private static final TrafficDataProvider INSTANCE = new TrafficDataProvider();

    private final NetworkUsageReader usageReader = new NetworkUsageReader();

    public static TrafficDataProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Daily summaries with the mobile traffic of the current data network.
     */
    public List<TrafficSummary> getDailySummariesForRange(final TimeSpan timeSpan) {
        return getDailySummaries(timeSpan.getStart(), timeSpan.getEnd(), -1);
    }

    /**
     * One summary per day, from the start of the day of startTime up to endTime, days without
     * traffic included.
     *
     * @param subscriptionId subscription of the mobile traffic, -1 for the current data network;
     *                       not used below Android N
     */
    public List<TrafficSummary> getDailySummaries(final long startTime, final long endTime, final int subscriptionId) {
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
            return summariesFromUsageStats(startTime, endTime, getSubscriberId(subscriptionId));
        }
        return summariesFromTracker(startTime, endTime);
    }

    private static String getSubscriberId(final int subscriptionId) {
        TelephonySource telephony = subscriptionId == -1
                ? ServiceRegistry.getDataNetwork()
                : ServiceRegistry.getTelephonyApi().getTelephonyForSlot(subscriptionId);
        return telephony != null ? telephony.getSubscriberId() : "";
    }

    private List<TrafficSummary> summariesFromUsageStats(final long startTime, final long endTime, final String subscriberId) {
        Map<Long, DailyUsageBuilder.DailyUsage> mobileDays =
                DailyUsageBuilder.buildDailyUsage(usageReader.getAppBuckets(startTime, endTime, subscriberId));
        Map<Long, DailyUsageBuilder.DailyUsage> wifiDays =
                DailyUsageBuilder.buildDailyUsage(usageReader.getDeviceBuckets(startTime, endTime));

        List<TrafficSummary> summaries = new ArrayList<>();
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(DateUtil.getStartOfDay(startTime));
        while (day.getTimeInMillis() < endTime) {
            long dayStart = day.getTimeInMillis();
            TrafficCounter counter = new TrafficCounter();
            // Roaming and non-roaming bytes both count for their network.
            DailyUsageBuilder.DailyUsage mobile = mobileDays.get(dayStart);
            if (mobile != null) {
                counter.mobileRx = mobile.rxBytes + mobile.roamingRx;
                counter.mobileTx = mobile.txBytes + mobile.roamingTx;
            }
            DailyUsageBuilder.DailyUsage wifi = wifiDays.get(dayStart);
            if (wifi != null) {
                counter.wifiRx = wifi.rxBytes + wifi.roamingRx;
                counter.wifiTx = wifi.txBytes + wifi.roamingTx;
            }
            summaries.add(new TrafficSummary(dayStart, counter));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return summaries;
    }

    private List<TrafficSummary> summariesFromTracker(final long startTime, final long endTime) {
        // Without a running tracker every day is reported with empty counters.
        UsageTracker tracker = Monitor.getInstance() != null ? Monitor.getInstance().getTrafficStats() : null;

        List<TrafficSummary> summaries = new ArrayList<>();
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(DateUtil.getStartOfDay(startTime));
        while (day.getTimeInMillis() < endTime) {
            TrafficCounter counter = new TrafficCounter();
            if (tracker != null) {
                counter.copyFrom(tracker.getCounters(day));
            }
            summaries.add(new TrafficSummary(day.getTimeInMillis(), counter));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return summaries;
    }

    /**
     * Adds up the summaries of the days that start within [startTime, endTime].
     */
    public static TrafficSummary sumBetween(final List<TrafficSummary> summaries, final long startTime, final long endTime) {
        TrafficCounter total = new TrafficCounter();
        for (TrafficSummary summary : summaries) {
            if (summary.getTimestamp() >= startTime && summary.getTimestamp() <= endTime) {
                total.add(summary.getMobileTraffic());
            }
        }
        return new TrafficSummary(startTime, total);
    }
}
