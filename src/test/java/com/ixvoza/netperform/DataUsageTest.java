package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.usage.NetworkStats;
import android.os.Looper;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.DataUsage;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology;
import com.ixvoza.netperform.data.RATShare;
import com.tm.monitoring.Monitor;
import com.tm.network.ConnectionRecord;
import com.tm.radio.NetworkConfig;
import com.tm.timeutil.DateUtil;
import com.tm.traffic.usage.DailyUsageBuilder;
import com.tm.traffic.usage.NetworkUsageReader.NetworkBucket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data results an app requests through NetPerformData: the mobile data usage and the radio
 * access technology shares per day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DataUsageTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    /**
     * The usage comes from the system's network statistics; Robolectric publishes no netstats
     * service, so the device reports no traffic here.
     */
    @Test
    public void requestDataUsage() throws Exception {
        List<DataUsage> results = new CopyOnWriteArrayList<>();
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        long now = System.currentTimeMillis();
        DataRequest request = NetPerformData.requestDataUsage(now - 3 * DAY, now, usage -> {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            results.add(usage);
        });
        SdkStandIn.waitFor(() -> !results.isEmpty());

        assertEquals(0L, results.get(0).getUsageBytes());
        assertEquals(Arrays.asList(true), onMainThread);
        assertTrue(request.cancelRequest());
    }

    @Test
    public void invalidRangeGivesAnEmptyUsage() throws Exception {
        List<DataUsage> results = new CopyOnWriteArrayList<>();
        long now = System.currentTimeMillis();
        NetPerformData.requestDataUsage(now, now - DAY, results::add);
        SdkStandIn.waitFor(() -> !results.isEmpty());
        assertEquals(0L, results.get(0).getUsageBytes());

        assertThrows(NetPerformException.class, () -> NetPerformData.requestDataUsage(now - DAY, now, null));
    }

    /** The daily usage the request adds up: per day of each bucket's start, roaming apart. */
    @Test
    public void usageIsSummedPerDay() {
        long today = DateUtil.getStartOfDay(System.currentTimeMillis());
        long yesterday = DateUtil.getStartOfDay(today - 12 * HOUR);
        List<NetworkBucket> buckets = new ArrayList<>();
        buckets.add(new NetworkBucket(1000, yesterday + HOUR, yesterday + 2 * HOUR, 100, 10,
                NetworkStats.Bucket.ROAMING_NO, NetworkStats.Bucket.STATE_DEFAULT));
        buckets.add(new NetworkBucket(1001, yesterday + 23 * HOUR, today + HOUR, 200, 20,
                NetworkStats.Bucket.ROAMING_YES, NetworkStats.Bucket.STATE_DEFAULT));
        buckets.add(new NetworkBucket(1000, today + 2 * HOUR, today + 3 * HOUR, 400, 40,
                NetworkStats.Bucket.ROAMING_NO, NetworkStats.Bucket.STATE_FOREGROUND));
        buckets.add(new NetworkBucket(1002, today + 4 * HOUR, today + 5 * HOUR, 800, 80,
                NetworkStats.Bucket.ROAMING_ALL, NetworkStats.Bucket.STATE_DEFAULT));

        Map<Long, DailyUsageBuilder.DailyUsage> days = DailyUsageBuilder.buildDailyUsage(buckets);

        assertEquals(Arrays.asList(yesterday, today), new ArrayList<>(days.keySet()));
        DailyUsageBuilder.DailyUsage first = days.get(yesterday);
        assertEquals(Arrays.asList(100L, 10L, 200L, 20L),
                Arrays.asList(first.rxBytes, first.txBytes, first.roamingRx, first.roamingTx));
        DailyUsageBuilder.DailyUsage second = days.get(today);
        assertEquals(Arrays.asList(1200L, 120L, 0L, 0L),
                Arrays.asList(second.rxBytes, second.txBytes, second.roamingRx, second.roamingTx));
        assertEquals(DateUtil.getEndOfDay(today), second.dayLabel);
    }

    private static ConnectionRecord record(long day, NetworkConfig.NetworkClass type, long durationMs) {
        ConnectionRecord record = new ConnectionRecord();
        record.timestamp = day;
        record.networkType = type.getValue();
        record.connected = true;
        record.durationMs = durationMs;
        return record;
    }

    /**
     * The shares come from the connected time per network type that the store keeps
     * (RATDuration); the records go in through the store's own writer.
     */
    @Test
    public void ratSharesPerDay() {
        long today = DateUtil.getStartOfDay(System.currentTimeMillis());
        long yesterday = DateUtil.getStartOfDay(today - 12 * HOUR);
        assertTrue(Monitor.getMeasurementStore().saveRatDurations(Arrays.asList(
                record(yesterday, NetworkConfig.NetworkClass.GSM, HOUR),
                record(yesterday, NetworkConfig.NetworkClass.NR, HOUR),
                record(today, NetworkConfig.NetworkClass.LTE, 2 * HOUR),
                record(today, NetworkConfig.NetworkClass.LTE_CA, HOUR),
                record(today, NetworkConfig.NetworkClass.WIFI, HOUR),
                record(today, NetworkConfig.NetworkClass.UNKNOWN, 5 * HOUR)), 35));

        List<RATShare> shares = NetPerformData.getRATShares(3, RadioAccessTechnology.MOBILE_AND_WIFI);
        assertEquals(3, shares.size());

        RATShare twoDaysAgo = shares.get(0);
        assertFalse(twoDaysAgo.hasData());
        assertEquals(-1.0, twoDaysAgo.getPercentage4G(), 0);

        RATShare first = shares.get(1);
        assertEquals(yesterday, first.getTimestamp());
        assertEquals(50.0, first.getPercentage2G(), 0);
        assertEquals(50.0, first.getPercentage5G(), 0);
        assertEquals(100.0, first.getPercentageMobile(), 0);
        assertEquals(0.0, first.getPercentageWifi(), 0);

        // Unknown network time is left out.
        RATShare second = shares.get(2);
        assertEquals(today, second.getTimestamp());
        assertEquals(75.0, second.getPercentage4G(), 0);
        assertEquals(25.0, second.getPercentageWifi(), 0);
        assertTrue(second.hasData());

        RATShare mobileOnly = NetPerformData.getRATShares(1, RadioAccessTechnology.MOBILE_ONLY).get(0);
        assertEquals(today, mobileOnly.getTimestamp());
        assertEquals(100.0, mobileOnly.getPercentage4G(), 0);
        assertEquals(0.0, mobileOnly.getPercentageWifi(), 0);
    }

    @Test
    public void ratShareArguments() {
        assertThrows(IllegalArgumentException.class, () -> NetPerformData.getRATShares(0, RadioAccessTechnology.MOBILE_ONLY));
        assertThrows(IllegalArgumentException.class, () -> NetPerformData.getRATShares(36, RadioAccessTechnology.MOBILE_ONLY));
        assertThrows(NetPerformException.class, () -> NetPerformData.getRATShares(7, null));
        assertEquals(35, NetPerformData.getRATShares(35, RadioAccessTechnology.MOBILE_AND_WIFI).size());
    }
}
