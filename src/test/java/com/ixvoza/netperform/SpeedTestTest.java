package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.history.SpeedTestEntry;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.ixvoza.standin.LandingZone;
import com.ixvoza.standin.RemoteTaskDesk;
import com.ixvoza.standin.SpeedTestServer;
import com.ixvoza.standin.StandInServer;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.SpeedTestSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The speed test, from the program's own entry: the app enables the auto speed test, a push
 * message names a remote task, the SDK loads the task (an auto test sequence with one speed test)
 * from the config server and schedules it; when its alarm goes off the speed test runs against the
 * stand-in's speed test server (server list, download, upload, HTTP ping) and stores its result.
 * The ICMP ping needs the ping binary, so the tasks switch it off (tm.core.st.flag.ping 0).
 * An app's own speed test (SpeedTest.start) runs the same steps with the config's speed test
 * settings and tells its listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SpeedTestTest {

    /** The server list's name in the config asset (core.location.cfg.speedtest). */
    private static final String SERVER_LIST = "speedtest.cfg";
    private static final String DOWNLOAD_FILE = "/testfolder/testvec_25600.bin";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private static StandInServer server;
    private static String base;
    private SpeedTestServer speedTests;

    @BeforeClass
    public static void standIn() throws Exception {
        server = SdkStandIn.server();
        base = "http://127.0.0.1:" + SdkStandIn.PORT;
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        speedTests = SpeedTestServer.of(server);
        speedTests.removeServerConfig(SERVER_LIST);
        // the config asset allows it: core.permissions {"flag.speedtest.auto": 1}
        assertTrue(NetPerformContext.enableAutoSpeedTest());
    }

    @Test
    public void autoSpeedTestMeasuresDownloadUploadAndPing() throws Exception {
        serverList("0;" + base + ";0;");
        long downloaded = speedTests.bytesSent(DOWNLOAD_FILE);
        long uploaded = speedTests.bytesReceived();
        int pings = speedTests.pings();

        Map<String, Object> result = runSpeedTest(settings(true, true));

        assertNotNull("no speed test result stored", result);
        long downloadBytes = (Long) result.get("filesize");
        long uploadBytes = (Long) result.get("filesize_upload");
        assertTrue("download bytes " + downloadBytes, downloadBytes > 0);
        assertTrue(downloadBytes <= speedTests.bytesSent(DOWNLOAD_FILE) - downloaded);
        assertTrue("download rate " + result.get("speed"), (Long) result.get("speed") > 0);
        assertTrue("upload bytes " + uploadBytes, uploadBytes > 0);
        assertEquals(uploadBytes, speedTests.bytesReceived() - uploaded);
        assertTrue("upload rate " + result.get("speed_upload"), (Long) result.get("speed_upload") > 0);
        assertEquals(5, speedTests.pings() - pings);
        assertTrue(httpPing(result, "max") >= httpPing(result, "min"));
    }

    /**
     * Of two auto test tasks active now, the later one in the day's list is forwarded and runs,
     * also when the earlier one has the newer id; an empty auto test config pushed next leaves it.
     */
    @Test
    public void ofTwoActiveAutoTestTasksTheLaterOneRunsAndAnEmptyOneLeavesIt() throws Exception {
        long earlier = IDS.addAndGet(2);
        long later = earlier - 1;
        long id = IDS.incrementAndGet();
        long now = System.currentTimeMillis();
        JSONArray tasks = new JSONArray();
        for (long taskId : new long[]{earlier, later}) {
            tasks.put(task(taskId, settings(false, false)).getJSONArray("tasks").getJSONObject(0)
                    .put("startTs", now - 60000L).put("endTs", now + 3600000L));
        }
        pushTasks(id, tasks);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Monitor.getContext().getSystemService(Context.ALARM_SERVICE));
        assertTrue("later task not scheduled", runUntil(() -> findAlarm(alarms, later) != null, 10000));
        assertNull(findAlarm(alarms, earlier));

        long emptyId = IDS.incrementAndGet();
        pushTasks(emptyId, new JSONArray().put(new JSONObject().put("type", "autotest_task")
                .put("id", "empty-" + emptyId).put("autoTest", new JSONObject().put("core.auto.cfg.id", -1))));
        assertFalse("the empty config stopped the running one", runUntil(() -> findAlarm(alarms, later) == null, 3000));
    }

    /** Puts the tasks as the task data of the id and pushes the id. */
    private static void pushTasks(long id, JSONArray tasks) throws Exception {
        RemoteTaskDesk.of(server).putTaskData(id, SpeedTestServer.container(new JSONObject().put("tasks", tasks).toString()));
        Map<String, String> push = new HashMap<>();
        push.put("netperform", new JSONObject().put("tasks", new JSONArray().put(new JSONObject().put("id", id))).toString());
        assertTrue(FCMConnector.forwardRemoteMessageData(push));
    }

    @Test
    public void serverListEntryOfTheNetworkMccIsTaken() throws Exception {
        serverList("0;" + base + "/nothing;0;", "262262;" + base + ";0;de");

        Map<String, Object> result = withNetworkOperator("26201", () -> runSpeedTest(settings(false, false)));

        assertNotNull("no speed test result stored", result);
        assertTrue((Long) result.get("filesize") > 0);
    }

    @Test
    public void serverListFallsBackToMccRangeZero() throws Exception {
        serverList("262262;" + base + "/nothing;0;de", "0;" + base + ";0;");

        Map<String, Object> result = withNetworkOperator("23201", () -> runSpeedTest(settings(false, false)));

        assertNotNull("no speed test result stored", result);
        assertTrue((Long) result.get("filesize") > 0);
    }

    @Test
    public void settingsUrlsServeWhenTheServerListFails() throws Exception {
        // no server list: the config server answers 404
        JSONObject st = settings(false, false).put("core.st.urls", new JSONArray().put("0;" + base + ";0;"));
        long downloaded = speedTests.bytesSent(DOWNLOAD_FILE);

        Map<String, Object> result = runSpeedTest(st);

        assertNotNull("no speed test result stored", result);
        assertTrue((Long) result.get("filesize") > 0);
        assertTrue(speedTests.bytesSent(DOWNLOAD_FILE) > downloaded);
    }

    @Test
    public void failedDownloadCancelsTheRunWhenSkipIsSet() throws Exception {
        serverList("0;" + base + ";0;");
        speedTests.putServerList(SERVER_LIST, "speedtest_server_url_downlink", "0;" + base + "/nothing;0;");
        long uploaded = speedTests.bytesReceived();
        int pings = speedTests.pings();

        Map<String, Object> result = runSpeedTest(settings(true, true).put("tm.core.st.skip", 1));

        assertNotNull("no speed test result stored", result);
        assertEquals(0L, result.get("filesize"));
        assertEquals(0L, result.get("filesize_upload"));
        assertEquals(uploaded, speedTests.bytesReceived());
        assertEquals(pings, speedTests.pings());
    }

    @Test
    public void failedDownloadLeavesTheRunGoingWithoutSkip() throws Exception {
        serverList("0;" + base + ";0;");
        speedTests.putServerList(SERVER_LIST, "speedtest_server_url_downlink", "0;" + base + "/nothing;0;");
        long uploaded = speedTests.bytesReceived();
        int pings = speedTests.pings();

        Map<String, Object> result = runSpeedTest(settings(true, true).put("tm.core.st.skip", 0));

        assertNotNull("no speed test result stored", result);
        assertEquals(0L, result.get("filesize"));
        assertTrue((Long) result.get("filesize_upload") > 0);
        assertTrue(speedTests.bytesReceived() > uploaded);
        assertEquals(5, speedTests.pings() - pings);
    }

    @Test
    public void appSpeedTestTellsItsListenerAndIsStoredAndUploaded() throws Exception {
        serverList("0;" + base + ";0;");
        int pings = speedTests.pings();
        long start = System.currentTimeMillis();
        LandingZone landingZone = LandingZone.of(server);
        int messages = landingZone.messages().size();

        Recorder listener = runAppSpeedTest(settings(true, true), null);

        assertEquals(Arrays.asList("serverRequestDidStart", "serverRequestDidFinish", "didStart",
                "taskDidStart DOWNLOAD", "task DOWNLOAD", "taskDidFinish DOWNLOAD",
                "taskDidStart UPLOAD", "task UPLOAD", "taskDidFinish UPLOAD",
                "taskDidStart PING_HTTP", "task PING_HTTP", "taskDidFinish PING_HTTP", "didFinish"), listener.events);
        assertEquals(5, speedTests.pings() - pings);
        SpeedTestEntry stored = SpeedTestHistory.getSpeedTests().get(0);
        assertTrue(stored.getTime() >= start);
        assertTrue(stored.getDownlinkThroughput() > 0);
        assertEquals(stored.getDownlinkThroughput(), listener.results.get(SpeedTest.TaskType.DOWNLOAD), 0);
        assertTrue(stored.getUplinkThroughput() > 0);
        assertEquals(stored.getUplinkThroughput(), listener.results.get(SpeedTest.TaskType.UPLOAD), 0);
        // the HTTP ping's mean delay in ms, -1 until measured
        assertTrue(listener.results.get(SpeedTest.TaskType.PING_HTTP) >= 0);
        // the manual type's id (TestTrigger.USER_INITIATED) in the uploaded speed test
        assertTrue(runUntil(() -> landingZone.messages().stream().skip(messages)
                .anyMatch(message -> text(message).contains("SpeedTestConfig{stType{0}")), 10000));
    }

    @Test
    public void appSpeedTestIsCancelledByTheUserOrRefused() throws Exception {
        serverList("0;" + base + ";0;");
        Recorder cancelled = runAppSpeedTest(settings(true, false), "taskDidStart DOWNLOAD");
        assertEquals("didCancel CANCELED_BY_USER", cancelled.events.get(cancelled.events.size() - 1));
        assertFalse(cancelled.events.contains("didFinish"));

        // no server to be had: the engine's eligibility check refuses
        speedTests.removeServerConfig(SERVER_LIST);
        assertEquals(Arrays.asList("serverRequestDidStart", "serverRequestDidFinish", "didNotStart SERVER_NOT_AVAILABLE"),
                runAppSpeedTest(settings(true, false), null).events);

        StateEvents stop = new StateEvents();
        NetPerformContext.stop(stop);
        SdkStandIn.waitFor(() -> stop.has("onStopped"));
        Recorder refused = new Recorder();
        try {
            new SpeedTest(RuntimeEnvironment.getApplication(), refused).start();
        } finally {
            StateEvents start = new StateEvents();
            NetPerformContext.start(start);
            SdkStandIn.waitFor(() -> start.has("onStarted"));
        }
        assertEquals(Arrays.asList("didNotStart DATA_COLLECTION_INACTIVE"), refused.events);
    }

    // ---- the run

    /**
     * The settings of the speed test task: download, and upload and HTTP ping as asked, with
     * transfers limited to a second each.
     */
    private static JSONObject settings(boolean upload, boolean httpPing) throws Exception {
        JSONObject st = new JSONObject();
        st.put("tm.core.st.flag.dl", 1);
        st.put("tm.core.st.flag.ul", upload ? 1 : 0);
        st.put("tm.core.st.flag.httping", httpPing ? 1 : 0);
        st.put("tm.core.st.flag.ping", 0);
        st.put("tm.core.st.flag.web", 0);
        st.put("tm.core.st.flag.video", 0);
        for (String network : new String[]{"wifi", "cell.4g", "cell.etc"}) {
            st.put("core.st.dl.mb.max." + network, 50);
            st.put("core.st.ul.mb.max." + network, 50);
        }
        st.put("core.st.dl.timeout.ms", 1000);
        st.put("core.st.ul.timeout.ms", 1000);
        st.put("core.st.auto.display.on", 1);
        return st;
    }

    /**
     * The app starts its speed test with the settings as the config's speed test settings and
     * waits until it ends; cancels it once the event is heard (none: not cancelled).
     */
    private static Recorder runAppSpeedTest(JSONObject st, String cancelAt) throws Exception {
        SpeedTestSettings manual = Monitor.getConfiguration().getExtraConfig();
        JSONObject before = manual.toJson();
        manual.fromJson(st);
        Recorder listener = new Recorder();
        try {
            SpeedTest speedTest = new SpeedTest(RuntimeEnvironment.getApplication(), listener);
            speedTest.start();
            if (cancelAt != null) {
                assertTrue(runUntil(() -> listener.events.contains(cancelAt), 10000));
                speedTest.a();
            }
            assertTrue("speed test did not end " + listener.events, runUntil(listener::ended, 30000));
        } finally {
            manual.fromJson(before);
        }
        return listener;
    }

    private static String text(LandingZone.Message message) {
        try {
            return message.text();
        } catch (Exception encrypted) {
            return "";
        }
    }

    /** Runs the call with the SDK's telephony reporting the network operator (MCC and MNC). */
    private static <T> T withNetworkOperator(String operator, Callable<T> call) throws Exception {
        TelephonyManager telephony = (TelephonyManager) Monitor.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String before = telephony.getNetworkOperator();
        shadowOf(telephony).setNetworkOperator(operator);
        try {
            return call.call();
        } finally {
            shadowOf(telephony).setNetworkOperator(before);
        }
    }

    private void serverList(String... lines) {
        speedTests.putServerList(SERVER_LIST, "speedtest_server_url", lines);
        speedTests.putServerList(SERVER_LIST, "speedtest_server_url_ping", "0;copy;0;");
    }

    /**
     * Puts a remote task with one auto speed test of the settings, pushes its id, fires the alarm
     * the SDK schedules for it and waits for the stored result; null when none comes.
     */
    private Map<String, Object> runSpeedTest(JSONObject st) throws Exception {
        long id = IDS.incrementAndGet();
        long start = System.currentTimeMillis();
        pushTasks(id, task(id, st).getJSONArray("tasks"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Monitor.getContext().getSystemService(Context.ALARM_SERVICE));
        AtomicReference<ShadowAlarmManager.ScheduledAlarm> alarm = new AtomicReference<>();
        assertTrue("speed test not scheduled",
                runUntil(() -> alarm.updateAndGet(found -> findAlarm(alarms, id)) != null, 10000));
        alarms.fireAlarm(alarm.get());

        AtomicReference<Map<String, Object>> result = new AtomicReference<>();
        runUntil(() -> result.updateAndGet(stored -> storedResult(start)) != null, 30000);
        return result.get();
    }

    /** The task data: one auto test task whose sequence holds one speed test. */
    private static JSONObject task(long id, JSONObject st) throws Exception {
        JSONObject speedTest = new JSONObject()
                .put("core.auto.cfg.task.type", 1)
                .put("core.auto.cfg.task.id", id)
                .put("core.auto.cfg.task.exeper", 0)
                .put("core.auto.cfg.task.st", st);
        JSONObject sequence = new JSONObject()
                .put("core.auto.cfg.id", id)
                .put("core.auto.cfg.autostart", 1)
                .put("core.auto.cfg.seq.queued", 1)
                .put("core.auto.cfg.seq.tasks", new JSONArray().put(speedTest));
        return new JSONObject().put("tasks", new JSONArray().put(new JSONObject()
                .put("type", "autotest_task")
                .put("id", "speedtest-" + id)
                .put("autoTest", sequence)));
    }

    private static ShadowAlarmManager.ScheduledAlarm findAlarm(ShadowAlarmManager alarms, long taskId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getAction() != null
                    && intent.getAction().startsWith("com.tm.autotest.AUTOSPEEDTEST.")
                    && intent.getLongExtra("TASK_EXTRA", 0) == taskId) {
                return alarm;
            }
        }
        return null;
    }

    /** The newest automatic speed test result stored since start, by column; null when none. */
    private static Map<String, Object> storedResult(long start) {
        Cursor c = Monitor.getMeasurementStore().query("Speedtest", null, "type = ? AND date >= ?",
                new String[]{"1", String.valueOf(start)}, null, null, "date DESC", "1");
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(c.getColumnName(i), c.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(c.getColumnName(i), c.getDouble(i));
                        break;
                    default:
                        row.put(c.getColumnName(i), c.getString(i));
                }
            }
            return row;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The HTTP ping value of a ping column, which holds the HTTP and the ICMP value packed. */
    private static long httpPing(Map<String, Object> result, String column) {
        return (long) Math.floor(((Number) result.get(column)).doubleValue() / 100000);
    }

    /**
     * Runs the main looper with its clock kept in step with real time (the transfers are timed by
     * it) until done holds; false after the timeout.
     */
    private static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.nanoTime();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
        return true;
    }

    /** The app's speed test listener: the callbacks in order (a task's progress once), the task results. */
    private static final class Recorder implements SpeedTestListener {
        final List<String> events = new ArrayList<>();
        final Map<SpeedTest.TaskType, Double> results = new HashMap<>();

        boolean ended() {
            String last = events.isEmpty() ? "" : events.get(events.size() - 1);
            return last.equals("didFinish") || last.startsWith("didCancel") || last.startsWith("didNotStart");
        }

        @Override
        public void onSpeedtestServerRequestDidStart() {
            events.add("serverRequestDidStart");
        }

        @Override
        public void onSpeedtestServerRequestDidFinish() {
            events.add("serverRequestDidFinish");
        }

        @Override
        public void onSpeedtestDidStart(String reason) {
            events.add("didStart");
        }

        @Override
        public void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType) {
            events.add("taskDidStart " + taskType);
        }

        @Override
        public void onSpeedtestTask(SpeedTest.TaskType taskType, double currentSpeed, double progress) {
            if (!events.get(events.size() - 1).equals("task " + taskType)) {
                events.add("task " + taskType);
            }
        }

        @Override
        public void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result) {
            results.put(taskType, result.getResult());
            events.add("taskDidFinish " + taskType);
        }

        @Override
        public void onSpeedtestDidFinish(String reason) {
            events.add("didFinish");
        }

        @Override
        public void onSpeedTestDidNotStart(SkipReason reason) {
            events.add("didNotStart " + reason);
        }

        @Override
        public void onSpeedtestDidCancel(String reason, CancelReason reasonCode) {
            events.add("didCancel " + reasonCode);
        }

        @Override
        public WebView getWebView() {
            return null;
        }
    }
}
