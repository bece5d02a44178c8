package com.tm.traffic.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.tm.consent.MeasurementStore;
import com.tm.monitoring.Monitor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TraceFlagsTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    /** A stored trace loads with the flags it was saved with. */
    @Test
    public void flagsSurviveSaveAndLoad() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        MeasurementStore store = Monitor.getMeasurementStore();
        int named = (int) store.insertTrace(20001, "a.b", "App", false, true, true, false);
        int tethered = (int) store.insertTrace(20002, "", "", false, false, false, true);

        TrafficTrace trace = new TrafficTrace();
        assertEquals(20001, store.loadTrace(trace, named));
        assertTrue(trace.appNameKnown);
        assertFalse(trace.tethering);

        trace = new TrafficTrace();
        assertEquals(20002, store.loadTrace(trace, tethered));
        assertTrue(trace.tethering);
        assertFalse(trace.roaming);
        assertFalse(trace.appNameKnown);
    }
}
