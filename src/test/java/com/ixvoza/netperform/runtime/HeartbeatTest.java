package com.ixvoza.netperform.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.push.UAirshipConnector;
import com.ixvoza.standin.LandingZone;
import com.tm.heartbeat.HeartBeatMonitor;
import com.tm.monitoring.Monitor;
import com.tm.state.StateMachine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

/**
 * The heartbeat: an activation code in an upload answer disables the measurement remotely and
 * leaves only a daily heartbeat upload; in the plain heartbeat mode, a heartbeat answered without a
 * config id ends it and the measurement starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class HeartbeatTest {

    /** The activation code of the plain (not strict) heartbeat mode. */
    private static final long HEARTBEAT_CODE = 1963081302L;
    /**
     * This action marks the scheduled heartbeat alarm. Sending it as a broadcast triggers a
     * heartbeat at once.
     */
    private static final String HEARTBEAT_ALARM = "com.radioopt.tm.heartbeat";

    /**
     * Set once per class, before any test.
     */
    private static LandingZone landingZone;

    @BeforeClass
    public static void standIn() throws Exception {
        landingZone = LandingZone.of(SdkStandIn.server());
    }

    /** When the heartbeat alarm is due, or -1 if none is scheduled. */
    private static long heartbeatAlarmTime() {
        // The alarm is found by the action of its PendingIntent. Alarms without one (operation
        // null) are skipped, and the first match wins.
        AlarmManager alarmManager = (AlarmManager) Monitor.getContext().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && HEARTBEAT_ALARM.equals(intent.getAction())) {
                return alarm.getTriggerAtMs();
            }
        }
        return -1;
    }

    @Test
    public void heartbeatCodeDisablesMeasurementUntilAHeartbeatIsAnswered() throws Exception {
        // Wait until the app has started and collection is on, so the code reaches a running
        // monitor.
        SdkStandIn.waitFor(() -> ExampleApplication.started && NetPerformContext.isDataCollectionActive());
        landingZone.handOutConfigId(0);
        // the initial heartbeat is refused, so the heartbeat stays on
        landingZone.refuse("heartbeat test: not yet");
        try {
            // the code as an upload answer's config id hands it to the monitor
            Monitor.getInstance().onDelay(HEARTBEAT_CODE);

            // The heartbeat code moves the state machine to HEARTBEAT right away, with no wait.
            assertEquals(StateMachine.State.HEARTBEAT, Monitor.getStateController().getState());
            assertTrue(NetPerformContext.isDisabledRemotely());
            assertFalse(NetPerformContext.isDataCollectionActive());
            assertTrue(HeartBeatMonitor.getInstance() != null);
            // The alarm is one day ahead: 86,400,000 ms. Up to a minute is allowed for the time
            // passed since it was set.
            long day = heartbeatAlarmTime() - System.currentTimeMillis();
            assertTrue("heartbeat alarm in " + day + " ms", day > 86400000L - 60000L && day <= 86400000L);
            // pushes are refused while the measurement is disabled remotely
            assertFalse(FCMConnector.forwardRemoteMessageData(Collections.singletonMap("netperform", "{}")));
            Bundle bundle = new Bundle();
            bundle.putString("netperform", "{}");
            assertFalse(UAirshipConnector.forwardPushBundle(bundle));
        } finally {
            // Accept again in finally, so a failed assertion does not leave uploads refused for
            // the rest of the class.
            landingZone.accept();
        }
        // Stored messages are counted from here, once uploads are accepted again.
        int stored = landingZone.messages().size();

        // the daily heartbeat alarm sends a heartbeat; its answer carries no config id
        Monitor.getContext().sendBroadcast(new Intent(HEARTBEAT_ALARM));

        // The heartbeat answer is handled asynchronously, so poll for collection instead of
        // asserting at once.
        SdkStandIn.waitFor(() -> NetPerformContext.isDataCollectionActive());
        assertFalse(NetPerformContext.isDisabledRemotely());
        assertNull(HeartBeatMonitor.getInstance());
        // Ending the heartbeat mode also removes its daily alarm.
        assertEquals(-1, heartbeatAlarmTime());
        // the heartbeat and the deactivation heartbeat
        SdkStandIn.waitFor(() -> landingZone.messages().size() >= stored + 2);
    }

    @Test
    public void otherCodesLeaveTheMeasurementOn() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started && NetPerformContext.isDataCollectionActive());

        // the debug code only ends a heartbeat that is on; an unknown code is ignored
        Monitor.getInstance().onDelay(1989110901L);
        Monitor.getInstance().onDelay(1963081303L);

        // Neither code changes the state; it stays ACTIVE.
        assertEquals(StateMachine.State.ACTIVE, Monitor.getStateController().getState());
        assertFalse(NetPerformContext.isDisabledRemotely());
        assertNull(HeartBeatMonitor.getInstance());
    }
}
