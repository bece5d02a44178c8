package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.tariff.TariffCollector;
import com.ixvoza.netperform.tariff.TariffInfo;
import com.ixvoza.netperform.tariff.TariffInfoData;
import com.tm.monitoring.Monitor;
import com.tm.state.StateMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * NetPerformContext.stop(listener): the measurement stops and the user is opted out; what needs
 * a running measurement refuses; start brings it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class StopTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        // The host application starts the shared SDK; the test waits until data collection runs
        // before stopping it.
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    /** Leaves the shared SDK started for the next test. */
    @After
    public void startedAgain() throws Exception {
        // Runs also after a failed test, so the next test doesn't find the SDK stopped.
        StateEvents events = new StateEvents();
        NetPerformContext.start(events);
        SdkStandIn.waitFor(() -> events.has("onStarted"));
    }

    @Test
    public void stopAndStartAgain() throws Exception {
        StateEvents events = new StateEvents();
        NetPerformContext.stop(events);
        SdkStandIn.waitFor(() -> events.has("onStopped"));

        assertEquals(StateMachine.State.INACTIVE, Monitor.getStateController().getState());
        assertFalse(NetPerformContext.isDataCollectionActive());
        assertFalse(NetPerformContext.isOptedIn());

        // Stopped already: told at once.
        StateEvents again = new StateEvents();
        NetPerformContext.stop(again);
        // No wait: a stop on a stopped SDK reports onStopped before returning, and nothing else.
        assertEquals("[onStopped]", again.events.toString());

        // What needs a running measurement refuses.
        AtomicReference<NetPerformContext.UserIdChangeListener.Error> error = new AtomicReference<>();
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override
            public void onUserIDChanged(String newId) {
            }

            @Override
            public void onError(Error reason) {
                error.set(reason);
            }
        });
        // Read right after the call, so the refusal has to come synchronously.
        assertEquals(NetPerformContext.UserIdChangeListener.Error.INACTIVE, error.get());
        // One valid entry, so the false here comes from the stop, not from the entry count.
        assertFalse(TariffCollector.addTariffInformation(Collections.<TariffInfo>singletonList(
                new TariffInfoData(TariffInfo.ContractType.PREPAID, TariffInfo.ContractRegion.NATIONAL))));

        StateEvents start = new StateEvents();
        NetPerformContext.start(start);
        SdkStandIn.waitFor(() -> start.has("onStarted"));
        assertTrue(NetPerformContext.isDataCollectionActive());
        // Start opts the user back in as well as resuming collection.
        assertTrue(NetPerformContext.isOptedIn());
    }
}
