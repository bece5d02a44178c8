package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.LandingZone;
import com.tm.bgtraffic.HourlyTrafficTracker;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.system.api.TimeSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;

/**
 * The traffic the running SDK measures goes with the next message to the landing zone: the
 * hourly alarm books the device's traffic counters, and the message holds the hourly traffic
 * (BGCT), the interface counters (NetworkInterfaces) and the usage part (AppUsage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TrafficMessageTest {

    private static LandingZone landingZone;

    @BeforeClass
    public static void standIn() throws Exception {
        landingZone = LandingZone.of(SdkStandIn.server());
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    /** Mobile and total counters move alike, so each part books the same bytes of the hour. */
    @Test
    public void anHourOfTrafficGoesWithTheMessage() throws Exception {
        try {
            trafficCounters(400000, 50000);
            Monitor.getInstance().onAlarmFired(10121984);
            // The traffic booked up to here goes with this message.
            uploadedText();
            trafficCounters(460000, 58000);
            Monitor.getInstance().onAlarmFired(10121984);

            String text = uploadedText();
            assertTrue(text, text.matches("(?s).*BGCT\\{v\\{3\\}e\\{dt\\{[^}]*\\}e\\{h\\{\\d+\\}t\\{60000#8000\\}.*"));
            assertTrue(text, text.contains("sdkt{460000#58000}sdkm{460000#58000}"));
            assertTrue(text, text.matches("(?s).*AppUsage\\{.*bucket\\{rx\\{60000\\}tx\\{8000\\}.*"));
        } finally {
            ShadowTrafficStats.restoreDefaults();
        }
    }

    /**
     * Traffic booked before midnight keeps its own day in the hourly traffic, also when the first
     * count after midnight finds no traffic.
     */
    @Test
    public void trafficBeforeMidnightKeepsItsDay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 30);
        trafficCounters(1000, 100);
        HourlyTrafficTracker tracker = new HourlyTrafficTracker();
        TimeSource clock = ServiceRegistry.getTimeApi();
        try {
            trafficCounters(5000, 500);
            countAt(tracker, clock, day.getTimeInMillis());
            countAt(tracker, clock, day.getTimeInMillis() + 3600000L);
            trafficCounters(7000, 700);
            countAt(tracker, clock, day.getTimeInMillis() + 2 * 3600000L);
        } finally {
            setTimeApi(clock);
            Monitor.getInstance().getListenerRegistry().unregister(tracker);
            ShadowTrafficStats.restoreDefaults();
        }

        StringBuilder report = new StringBuilder();
        tracker.writeReport(report);
        assertTrue(report.toString(), report.toString().matches(
                "(?s)BGCT\\{v\\{3\\}e\\{dt\\{[^}]*\\}e\\{h\\{1\\}t\\{2000#200\\}.*\\}e\\{dt\\{[^}]*\\}e\\{h\\{23\\}t\\{4000#400\\}.*"));
    }

    /** Counts the traffic with the wall clock at the given time. */
    private static void countAt(HourlyTrafficTracker tracker, TimeSource clock, long millis) throws Exception {
        setTimeApi((TimeSource) Proxy.newProxyInstance(TimeSource.class.getClassLoader(), new Class<?>[]{TimeSource.class},
                (proxy, method, args) -> method.getName().equals("getCurrentMillis") ? millis : method.invoke(clock, args)));
        tracker.update();
    }

    private static void setTimeApi(TimeSource clock) throws Exception {
        Field instance = ServiceRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field timeApi = ServiceRegistry.class.getDeclaredField("timeApi");
        timeApi.setAccessible(true);
        timeApi.set(instance.get(null), clock);
    }

    /** Without network statistics and traffic counters the usage part is still written. */
    @Test
    public void usageGoesWithTheMessageWithoutTraffic() throws Exception {
        String text = uploadedText();
        assertTrue(text, text.contains("AppUsage{version{2}queries{query{type{0}"));
    }

    private static void trafficCounters(int rxBytes, int txBytes) {
        ShadowTrafficStats.setMobileRxBytes(rxBytes);
        ShadowTrafficStats.setMobileTxBytes(txBytes);
        ShadowTrafficStats.setTotalRxBytes(rxBytes);
        ShadowTrafficStats.setTotalTxBytes(txBytes);
    }

    /** The app uploads the measurements; the text of the message at the landing zone. */
    private static String uploadedText() throws Exception {
        // The host's start sends a message whose answer sets the time of the last message; the
        // upload is skipped within 15 minutes of it.
        SdkStandIn.waitFor(() -> Monitor.getProfileStats().getLastMessagePackedTs() > 0);
        Monitor.getProfileStats().setLastMessagePackedTs(0);
        int before = landingZone.messages().size();
        assertTrue(UploadMeasurementsTest.upload().success);
        List<LandingZone.Message> messages = landingZone.messages();
        assertEquals(before + 1, messages.size());
        return messages.get(before).text();
    }
}
