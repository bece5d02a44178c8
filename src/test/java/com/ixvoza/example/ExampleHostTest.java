package com.ixvoza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitoring.Monitor;
import com.tm.state.StateMachine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the example host creates the SDK from its config asset, initializes it and starts it.
 * `mvn -B test -Dtest=ExampleHostTest` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHostTest {

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs before the application's onCreate, so the SDK can reach its back end. One server
        // serves every test in the JVM.
        SdkStandIn.server();
    }

    @Test
    public void hostStartsTheMeasurement() throws Exception {
        // The state checks below assume the start callback has already run.
        SdkStandIn.waitFor(() -> ExampleApplication.started);

        assertEquals(StateMachine.State.ACTIVE, Monitor.getStateController().getState());
        assertTrue(NetPerformContext.isOptedIn());
        assertTrue(NetPerformContext.isDataCollectionActive());
    }
}
