package com.ixvoza.netperform.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.push.PushedTasks;
import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.IntentUtils;
import com.tm.monitoring.Monitor;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notification events come from event tasks: an event task with a time-event rule and a "notif"
 * action, once its rule is met, becomes a NetPerformEvent that the event engine hands out after the
 * rule's delay through an alarm broadcast carrying the event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class NotificationEventTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) Monitor.getContext().getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending event alarm of the task, or null; each pending event has an alarm of its own. */
    private static ShadowAlarmManager.ScheduledAlarm eventAlarm(String taskId) {
        String action = DataCodec.prefixWithId("TM_EVENT_DELAYED");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            Intent intent = operation == null ? null : Shadows.shadowOf(operation).getSavedIntent();
            if (intent != null && action.equals(intent.getAction()) && taskId.equals(
                    IntentUtils.<NetPerformEvent>getParcelable(intent, "TM_EVENT_DELAYED_EXTRA").getTaskId())) {
                return alarm;
            }
        }
        return null;
    }

    /** The event of the task's pending event alarm, or null. */
    private static NetPerformEvent pendingEvent(String taskId) {
        ShadowAlarmManager.ScheduledAlarm alarm = eventAlarm(taskId);
        return alarm == null ? null : IntentUtils.getParcelable(
                Shadows.shadowOf(alarm.operation).getSavedIntent(), "TM_EVENT_DELAYED_EXTRA");
    }

    /**
     * Pushes an event task active now in place of the event tasks pushed before (the engine takes
     * the first task of the event), then a task that reports the time event.
     */
    private static void pushEventTaskAndTimeEvent(String identifier, JSONObject rule, JSONObject action) throws Exception {
        long now = SystemStats.getCurrentTimeMillis();
        // a delete task has no time window, so it runs at once, before the event task is stored
        long eventTaskId = PushedTasks.newTaskId();
        PushedTasks.serve(eventTaskId, new JSONObject().put("type", "delete_tasks").put("id", "delete-" + eventTaskId)
                        .put("delete", new JSONObject().put("type", "event_task")),
                new JSONObject().put("type", "event_task").put("id", identifier)
                .put("startTs", now - 60000L).put("endTs", now + 3600000L)
                .put("taskRule", rule).put("action", action));
        assertTrue(FCMConnector.forwardRemoteMessageData(
                Collections.singletonMap("netperform", PushedTasks.taskMessage(eventTaskId))));
        SdkStandIn.waitFor(() -> PushedTasks.tracked(identifier));

        // a task without a time window runs at once and reports the time event
        long triggerTaskId = PushedTasks.newTaskId();
        PushedTasks.serve(triggerTaskId, new JSONObject().put("type", "event_task").put("id", "trigger-" + triggerTaskId)
                .put("taskRule", new JSONObject().put("eventId", "0")));
        assertTrue(FCMConnector.forwardRemoteMessageData(
                Collections.singletonMap("netperform", PushedTasks.taskMessage(triggerTaskId))));
    }

    @Test
    public void timeEventOfAPushedTaskSchedulesTheNotification() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        String identifier = "notify-" + PushedTasks.newTaskId();
        JSONObject rule = new JSONObject().put("eventId", "0").put("delayMinutes", 30);
        JSONObject action = new JSONObject().put("type", "notif").put("tickerText", "Network check")
                .put("title", "How is your network?").put("summary", "Tell us in one tap")
                .put("content", "questionnaire-12").put("tone", 1)
                .put("notificationAction", new JSONObject().put("type", "url").put("action", "https://example.invalid/q"));
        pushEventTaskAndTimeEvent(identifier, rule, action);

        SdkStandIn.waitFor(() -> pendingEvent(identifier) != null);
        NetPerformEvent event = pendingEvent(identifier);
        // due after the rule's delay of 30 minutes
        long delay = eventAlarm(identifier).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("event alarm in " + delay + " ms", delay > 1800000L - 60000L && delay <= 1800000L);
        assertEquals(NetPerformEvent.Type.NOTIFICATION, event.getType());
        assertEquals("Network check", event.getNotificationTickerText());
        assertEquals("How is your network?", event.getNotificationTitle());
        assertEquals("Tell us in one tap", event.getNotificationSummary());
        assertEquals("questionnaire-12", event.getEventContent());
        assertTrue(event.isNotificationToneEnabled());
        assertNotNull(event.getNotificationActionDescription());
    }

    @Test
    public void appListenerHearsTheEventsDueAtOnceAndByAlarmUntilRemoved() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        List<NetPerformEvent> heard = new CopyOnWriteArrayList<>();
        NetPerformEventListener listener = heard::add;
        NetPerformContext.addEventListener(listener);
        JSONObject action = new JSONObject().put("type", "notif").put("title", "Rate your coverage")
                .put("summary", "Two questions").put("content", "questionnaire-7");

        String atOnce = "at-once-" + PushedTasks.newTaskId();
        pushEventTaskAndTimeEvent(atOnce, new JSONObject().put("eventId", "0"), action);
        // each time event fires an event due at once again, and the push may bring two of them
        SdkStandIn.waitFor(() -> heardOf(heard, atOnce) > 0);

        String byAlarm = "by-alarm-" + PushedTasks.newTaskId();
        pushEventTaskAndTimeEvent(byAlarm, new JSONObject().put("eventId", "0").put("delayMinutes", 30), action);
        SdkStandIn.waitFor(() -> pendingEvent(byAlarm) != null);
        assertEquals(0, heardOf(heard, byAlarm));
        eventAlarm(byAlarm).operation.send();
        SdkStandIn.waitFor(() -> heardOf(heard, byAlarm) == 1);

        for (NetPerformEvent event : heard) {
            assertTrue(event.getTaskId(), atOnce.equals(event.getTaskId()) || byAlarm.equals(event.getTaskId()));
            assertEquals(NetPerformEvent.Type.NOTIFICATION, event.getType());
            assertEquals("Rate your coverage", event.getNotificationTitle());
            assertEquals("Two questions", event.getNotificationSummary());
            assertEquals("questionnaire-7", event.getEventContent());
        }

        NetPerformContext.removeEventListener(listener);
        int heardBefore = heard.size();
        eventAlarm(byAlarm).operation.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heardBefore, heard.size());
    }

    private static long heardOf(List<NetPerformEvent> heard, String taskId) {
        return heard.stream().filter(event -> taskId.equals(event.getTaskId())).count();
    }

    @Test
    public void aLaterDelayedEventKeepsTheEarlierOne() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        JSONObject rule = new JSONObject().put("eventId", "0").put("delayMinutes", 30);
        String first = "first-" + PushedTasks.newTaskId();
        pushEventTaskAndTimeEvent(first, rule, new JSONObject().put("type", "notif").put("content", "questionnaire-1"));
        SdkStandIn.waitFor(() -> pendingEvent(first) != null);

        String second = "second-" + PushedTasks.newTaskId();
        pushEventTaskAndTimeEvent(second, rule, new JSONObject().put("type", "notif").put("content", "questionnaire-2"));
        SdkStandIn.waitFor(() -> pendingEvent(second) != null);
        assertEquals("questionnaire-2", pendingEvent(second).getEventContent());
        assertEquals("questionnaire-1", pendingEvent(first).getEventContent());
    }

    @Test
    public void eventSurvivesTheParcelOfTheAlarm() {
        NetPerformEvent event = new NetPerformEvent();
        event.setType(NetPerformEvent.Type.NOTIFICATION);
        event.setNotificationTickerText("ticker");
        event.setNotificationTitle("title");
        event.setNotificationSummary(null);
        event.setEventContent("content");
        event.setNotificationToneEnabled(true);
        event.setTaskId("task-1");

        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NetPerformEvent copy = NetPerformEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(NetPerformEvent.Type.NOTIFICATION, copy.getType());
        assertEquals("ticker", copy.getNotificationTickerText());
        assertEquals("title", copy.getNotificationTitle());
        assertNull(copy.getNotificationSummary());
        assertEquals("content", copy.getEventContent());
        assertTrue(copy.isNotificationToneEnabled());
        assertNull(copy.getNotificationActionDescription());
        assertEquals("task-1", copy.getTaskId());
    }

    @Test
    public void onlyNotificationEventsShowNotificationContent() {
        NetPerformEvent event = new NetPerformEvent();
        event.setNotificationTitle("title");
        event.setNotificationToneEnabled(true);
        event.setTaskId("task-2");

        event.setType(NetPerformEvent.Type.QUESTIONNAIRE);
        assertEquals("", event.getNotificationTitle());
        assertEquals(false, event.isNotificationToneEnabled());
        assertEquals("task-2", event.getTaskId());

        event.setType(null);
        assertEquals("", event.getNotificationTitle());
    }
}
