package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.LandingZone;
import com.tm.monitoring.Monitor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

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
