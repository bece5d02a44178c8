package com.ixvoza.netperform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.SimpleNetPerformStateListener;
import com.ixvoza.standin.LandingZone;
import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PushPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An app forwards its push messages to the SDK (FCMConnector for FCM data maps, UAirshipConnector
 * for Airship bundles); a message under the "netperform" key that names remote task ids makes the
 * SDK load the tasks from the configuration server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class PushForwardTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started && NetPerformContext.isDataCollectionActive());
    }

    private static JSONObject activeTask(String identifier) throws Exception {
        long now = SystemStats.getCurrentTimeMillis();
        return new JSONObject().put("type", "event_task").put("id", identifier)
                .put("startTs", now - 60000L).put("endTs", now + 3600000L);
    }

    private static Map<String, String> fcmData(String netperform) {
        Map<String, String> data = new HashMap<>();
        data.put("netperform", netperform);
        return data;
    }

    @Test
    public void fcmMessageWithTaskIdLoadsTheTask() throws Exception {
        long taskId = PushedTasks.newTaskId();
        PushedTasks.serve(taskId, activeTask("fcm-" + taskId));

        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData(PushedTasks.taskMessage(taskId))));

        SdkStandIn.waitFor(() -> PushedTasks.tracked("fcm-" + taskId));
        assertEquals(1, PushedTasks.desk().requests(taskId));
    }

    @Test
    public void airshipBundleWithTaskIdLoadsTheTask() throws Exception {
        long taskId = PushedTasks.newTaskId();
        PushedTasks.serve(taskId, activeTask("ua-" + taskId));
        Bundle bundle = new Bundle();
        bundle.putString("netperform", PushedTasks.taskMessage(taskId));
        bundle.putString("com.urbanairship.push.ALERT", "Hello");

        assertTrue(UAirshipConnector.forwardPushBundle(bundle));

        SdkStandIn.waitFor(() -> PushedTasks.tracked("ua-" + taskId));
        assertEquals(1, PushedTasks.desk().requests(taskId));
    }

    @Test
    public void uploadRequestIsUploadedToTheLandingZone() throws Exception {
        LandingZone landingZone = LandingZone.of(SdkStandIn.server());
        // the upload of the host's start is answered first, so it is not counted below
        SdkStandIn.waitFor(() -> Monitor.getProfileStats().getLastMessagePackedTs() > 0);
        // uploadMeasurements skips an upload within 15 minutes of the last message
        Monitor.getProfileStats().setLastMessagePackedTs(0);
        int stored = landingZone.messages().size();

        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData("{\"os\":\"ios\",\"upload_measurements\":1}")));
        Thread.sleep(300);
        assertEquals(stored, landingZone.messages().size());

        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData("{\"os\":\"android\",\"upload_measurements\":1}")));

        SdkStandIn.waitFor(() -> landingZone.messages().size() == stored + 1);
        assertTrue(landingZone.messages().get(stored).text().contains("permissions{"));
    }

    @Test
    public void taskIdPushedAgainWithinItsMaxAgeIsNotLoadedAgain() throws Exception {
        long taskId = PushedTasks.newTaskId();
        PushedTasks.serve(taskId, activeTask("again-" + taskId));
        String message = new JSONObject().put("tasks", new org.json.JSONArray()
                .put(new JSONObject().put("id", taskId).put("max_age_seconds", 3600))).toString();

        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData(message)));
        SdkStandIn.waitFor(() -> PushedTasks.tracked("again-" + taskId));
        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData(message)));

        Thread.sleep(300);
        assertEquals(1, PushedTasks.desk().requests(taskId));
    }

    @Test
    public void messagesWithoutTheNetPerformKeyAreRefused() throws Exception {
        long taskId = PushedTasks.newTaskId();
        PushedTasks.serve(taskId, activeTask("refused-" + taskId));
        String message = PushedTasks.taskMessage(taskId);

        Map<String, String> otherKey = new HashMap<>();
        otherKey.put("data", message);
        assertFalse(FCMConnector.forwardRemoteMessageData(otherKey));
        assertFalse(FCMConnector.forwardRemoteMessageData(Collections.<String, String>emptyMap()));
        assertFalse(FCMConnector.forwardRemoteMessageData(null));

        Bundle notAString = new Bundle();
        notAString.putInt("netperform", 1);
        assertFalse(UAirshipConnector.forwardPushBundle(notAString));
        assertFalse(UAirshipConnector.forwardPushBundle(new Bundle()));
        assertFalse(UAirshipConnector.forwardPushBundle(null));

        Thread.sleep(300);
        assertEquals(0, PushedTasks.desk().requests(taskId));
    }

    @Test
    public void messageWithOnlyUnknownKeysIsAcceptedAndDoesNothing() throws Exception {
        long taskId = PushedTasks.newTaskId();
        PushedTasks.serve(taskId, activeTask("unknown-" + taskId));

        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData(
                new JSONObject().put("task", taskId).put("ids", taskId).toString())));
        assertTrue(FCMConnector.forwardRemoteMessageData(fcmData("not json")));

        Thread.sleep(300);
        assertEquals(0, PushedTasks.desk().requests(taskId));
    }

    @Test
    public void messagesAreRefusedWhileDataCollectionIsInactive() throws Exception {
        long taskId = PushedTasks.newTaskId();
        PushedTasks.serve(taskId, activeTask("inactive-" + taskId));
        boolean[] restarted = {false};
        NetPerformContext.stop(new SimpleNetPerformStateListener());
        SdkStandIn.waitFor(() -> !NetPerformContext.isDataCollectionActive());
        try {
            assertFalse(FCMConnector.forwardRemoteMessageData(fcmData(PushedTasks.taskMessage(taskId))));
            Bundle bundle = new Bundle();
            bundle.putString("netperform", PushedTasks.taskMessage(taskId));
            assertFalse(UAirshipConnector.forwardPushBundle(bundle));
        } finally {
            NetPerformContext.start(new SimpleNetPerformStateListener() {
                @Override
                public void onStarted() {
                    restarted[0] = true;
                }
            });
            SdkStandIn.waitFor(() -> restarted[0] && NetPerformContext.isDataCollectionActive());
        }
        Thread.sleep(300);
        assertEquals(0, PushedTasks.desk().requests(taskId));
    }

    @Test
    public void fcmInstanceIdIsTakenOverWhenNotEmpty() {
        String instanceId = "fcm-instance-" + PushedTasks.newTaskId();

        assertTrue(FCMConnector.updateInstanceId(instanceId));
        assertEquals(instanceId, PushPreferences.getInstanceId());

        assertFalse(FCMConnector.updateInstanceId(""));
        assertFalse(FCMConnector.updateInstanceId(null));
        assertEquals(instanceId, PushPreferences.getInstanceId());
    }

    @Test
    public void airshipChannelIsTakenOverWhenValidAndNamedUserOnlyWithIt() {
        String channel = "channel-" + PushedTasks.newTaskId();
        String user = "user-" + PushedTasks.newTaskId();

        assertTrue(UAirshipConnector.updateUser(channel, user));
        assertEquals(channel, PushPreferences.getChannelId());
        assertEquals(user, PushPreferences.getNamedUser());

        // a blank or null channel is refused, and the named user with it
        assertFalse(UAirshipConnector.updateUser("   ", "other-user"));
        assertFalse(UAirshipConnector.updateUser(null, "other-user"));
        assertEquals(channel, PushPreferences.getChannelId());
        assertEquals(user, PushPreferences.getNamedUser());

        // an invalid named user is skipped; the channel still counts
        String longest = repeat('c', 128);
        assertTrue(UAirshipConnector.updateUser(longest, repeat('u', 129)));
        assertEquals(longest, PushPreferences.getChannelId());
        assertEquals(user, PushPreferences.getNamedUser());

        // the length limit counts the untrimmed id
        assertFalse(UAirshipConnector.updateUser(" " + longest, null));
        assertEquals(longest, PushPreferences.getChannelId());
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }
}
