/*
 * Runs a sequence of network measurements and reports each step through numbered Handler messages.
 * The steps are a configuration fetch, an optional pre-download, download and upload throughput,
 * ICMP and gateway pings, router status probes, HTTP ping, web page load timing, video playback
 * and a feedback request. Worker threads and throughput collectors post message codes back to the
 * handler. handleMessage turns each code into result fields, a brace-delimited log block and a
 * Bundle, which goes with the code and a progress value to the ResultBundleListener. Each test
 * builds its block in logBuffer and then appends it to resultLog. finishMeasurement uploads the
 * accumulated log and can store the TestState, and step numbers reach handleStep from outside.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.tm.autotest.SpeedTestAutoConfig;
import com.tm.connectivity.LocationUtil;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.radio.CellLocationInfo;
import com.tm.radio.CellEvent.CellEventType;
import com.tm.message.JsonBuilder;
import com.tm.listeners.CellListener;
import com.tm.location.GpsLocator;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.monitoring.TrafficStatsReader;
import com.tm.monitoring.UpdateChecker;
import com.tm.monitoring.quality.SpeedtestRequest;
import com.tm.personalization.PermissionModule;
import com.tm.radio.NetworkConfig.NetworkGeneration;
import com.tm.ims.ServiceRegistry;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.speedtest.config.SpeedTestHistoryStore;
import com.tm.speedtest.config.TestState;
import com.tm.speedtest.config.TestTrigger;
import com.tm.net.probe.ConnectionInfo;
import com.tm.net.probe.PingParser;
import com.tm.speedtest.probe.PingResultSet;
import com.tm.net.probe.RouterVendorRegistry;
import com.tm.net.probe.TransferStats;
import com.tm.net.probe.WebPageTimingClient;
import com.tm.speedtest.server.ServerConfig;
import com.tm.speedtest.server.ServerEntry;
import com.tm.speedtest.video.StreamInfo;
import com.tm.speedtest.video.VideoStream;
import com.tm.speedtest.result.HttpQueryResult;
import com.tm.speedtest.result.SpeedtestResult;
import com.tm.speedtest.result.QueryResult;
import com.tm.speedtest.result.TestInfoBuilder;
import com.tm.speedtest.result.UpnpQueryResult;
import com.tm.netperf.task.CancellableTask;
import com.tm.netperf.task.ErrorEvent;
import com.tm.netperf.task.HttpTestTask;
import com.tm.netperf.task.IadStatusTask;
import com.tm.netperf.task.PingTask;
import com.tm.netperf.task.PreDownloadTask;
import com.tm.netperf.task.SpeedtestConfigTask;
import com.tm.netperf.task.ThroughputCollector;
import com.tm.netperf.task.UpnpSoapTask;
import com.tm.netperf.task.VideoTestTask;
import com.tm.prefs.SpeedTestPrefs;
import com.tm.diagnostics.HttpUtil;
import com.tm.diagnostics.UploadConfig;
import com.tm.consent.NetworkTechnologyCalculator;
import com.tm.tasklog.SpeedTestLogBuffer;
import com.tm.timeutil.DateUtil;
import com.tm.wifi.WifiInfoSnapshot;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeedTestEngine implements Handler.Callback, CellListener, SpeedtestRequest.ResultListener {

    /**
     * Initial capacity of logBuffer, which holds the log block of the test that is currently
     * running.
     */
    private static final int MAX_REQUEST_LOG_LENGTH = 8192;
    /**
     * Initial capacity of the StringBuilder that buildResultString assembles for upload.
     */
    private static final int MAX_RESPONSE_LOG_LENGTH = 50000;

    /**
     * Keeps only cell updates that carry the DATA event type, so dataConnection always describes
     * the data bearer. It feeds the environment reports built by buildEventData and the signal
     * level that notifyEvent posts as message 24.
     */
    @Override
    public void onSignalStrengthChanged(final CellSignalInfo cell, final int flags) {
        if (cell != null && cell.hasType(CellEventType.DATA)) {
            dataConnection = cell;
        }
    }

    /**
     * Server targets per test type. It is built from the settings in the constructor, filled by
     * createTests in runPreCheck, and may be replaced through message 2001.
     */
    private final ServerConfig targetSet;
    private final Context appContext;
    private final SpeedTestSettings testConfig;
    private final SpeedTestLogBuffer extraCollector;
    /**
     * Bound to the looper of the thread that constructs the engine, so every handleMessage call
     * runs on that thread, whichever worker posted the message.
     */
    private final Handler handler;
    /**
     * Latest data-type cell signal. It stays null until a DATA event arrives, and while it is null
     * notifyEvent sends no signal-level message.
     */
    private CellSignalInfo dataConnection;
    private MediaPlayer mediaPlayer;
    private GpsLocator gpsLocator;
    /**
     * Filled by the HTTP ping task and read back in handleReport when message 312 arrives.
     */
    private final PingResultSet measurementBatch = new PingResultSet();
    /**
     * Slots for web-page timing records. The shown web handlers write and read only slot 0, and
     * reset clears every slot between tests.
     */
    private final TransferStats[] pingSamples;
    /**
     * Log block of the test currently running. Each start method clears it and writes an opening
     * tag, and the matching finish method closes it with a brace and appends it to resultLog.
     */
    private final StringBuilder logBuffer = new StringBuilder(MAX_REQUEST_LOG_LENGTH);
    /**
     * Accumulates every finished test block for this run. It is cleared in reset and after upload
     * in finishMeasurement.
     */
    private final StringBuilder resultLog = new StringBuilder();
    /**
     * Thread of whichever blocking task ran last. stop interrupts it only while it is still alive.
     */
    private Thread workerThread;
    /**
     * Request id derived from measureTimeMs in startMeasurement and written into the config log
     * block.
     */
    private String uidToken;
    /**
     * Wall-clock start of the whole run. It serves as test id, as the day reference for the daily
     * counters, and as the time passed to the environment reports.
     */
    private long measureTimeMs;
    /**
     * Start time of the current step. The web step subtracts it from request timestamps to log
     * relative offsets.
     */
    private long startTimeMs;
    private ResultBundleListener listener;
    /**
     * Result object shared by all steps. It is created lazily by getOrCreateResult and set to null
     * when the run is skipped, so that finishMeasurement neither stores nor uploads.
     */
    private TestState resultRecorder;
    /**
     * Parsed answer of the last router probe, exposed by getCurrentResponse.
     */
    private QueryResult lastResponse;
    private int appUid;
    private int testStage;
    /**
     * Set to 1 on a mobile network and 0 otherwise in finishDownload. It selects the "m" or "w"
     * key when the feedback JSON is parsed.
     */
    private int connectionType = -1;
    /**
     * Error code of the current step, taken from a task or from messages 501 to 509. A value above
     * zero marks the step as failed in the log.
     */
    private int errorCode;
    String errorMsg;
    /**
     * Traffic counters hold start baselines taken in startWebDownload and are replaced by the byte
     * deltas in recordPingResult.
     */
    private long uidRxBytes;
    private long uidTxBytes;
    private long mobileRxBytes;
    private long mobileTxBytes;
    private long totalRxBytes;
    private long totalTxBytes;
    /**
     * Main throughput result. -1 means not measured, and reset and startDownloadTest set it to 0.
     */
    private int dlMainResult = -1;
    private int ulMainResult = -1;

    /**
     * Uses the given buffer for extra entries that buildResultString adds to the upload.
     */
    public static SpeedTestEngine create(Context context, SpeedTestSettings config, SpeedTestLogBuffer extra) {
        return new SpeedTestEngine(context, config, extra);
    }

    /**
     * Supplies an empty extra-entry buffer, so buildResultString adds no extra block unless
     * entries are written to it later.
     */
    public static SpeedTestEngine create(Context context, SpeedTestSettings config) {
        return new SpeedTestEngine(context, config, new SpeedTestLogBuffer());
    }

    /**
     * Created on the first download and reused afterwards, so its stream count, calculation method
     * and timeout come from the settings at first use.
     */
    private ThroughputCollector downloadTask;
    private ThroughputCollector uploadTask;
    /**
     * Task behind workerThread. stop cancels it and then clears the reference.
     */
    private CancellableTask taskRunnable;
    /**
     * ICMP ping statistics filled in handleResponse when a response comes back without error.
     */
    private int pingDelay = -1;
    private int pingMean = -1;
    private int pingJitter = -1;
    private int avgDelay = -1;
    private int minDelay = -1;
    private int maxDelay = -1;
    private int lastPing = -1;
    /**
     * Average RTT taken from the ICMP response by PingParser.
     */
    private int pingAvgRtt;
    private int sampleCount;
    /**
     * Error code of the last ICMP or gateway response. A value above zero can stop the run after
     * message 304 when skipping is enabled.
     */
    private int responseErrorCode;
    /**
     * Copy of the error code from the last HTTP ping report. It forces a compressed upload in
     * finishMeasurement.
     */
    private int httpPingError;

    /**
     * Returns the target URL of the server for the task type, or an empty string when the type has
     * no server or no server is set.
     */
    public String getTaskLabel(SpeedTest.TaskType type) {
        ServerEntry entry = findTaskResult(type);
        if (entry != null) {
            return entry.getTargetUrl();
        }
        return "";
    }

    /**
     * Returns the server's country code for the task type, or an empty string as in getTaskLabel.
     */
    public String getTaskInfo(SpeedTest.TaskType type) {
        ServerEntry entry = findTaskResult(type);
        if (entry != null) {
            return entry.getCountryCode();
        }
        return "";
    }

    /**
     * Maps a task type to its server entry in targetSet. Types without a case give null, which
     * callers turn into an empty string.
     */
    private ServerEntry findTaskResult(SpeedTest.TaskType type) {
        switch (type) {
            case DOWNLOAD:
                return targetSet.getDownlinkTest();
            case UPLOAD:
                return targetSet.getUplinkTest();
            case PING_HTTP:
                return targetSet.getHttpPingTest();
            case PING_ICMP:
                return targetSet.getIcmpPingTest();
            case WEBSITE:
                return targetSet.getWebsiteTest();
            default:
                return null;
        }
    }

    /**
     * Counts message-403 arrivals. Only the first one, when the counter is still 0, is recorded.
     */
    private int webCount = 0;
    private int dlAvgResult = -1;
    private int dlB50Result = -1;
    private int dlB60Result = -1;
    private int ulAvgResult = -1;
    private int ulB50Result = -1;
    private int ulB60Result = -1;
    private String websiteUrl;
    /**
     * Video task of the current run. stop cancels it, and notifyStage reads its results.
     */
    private VideoTestTask monitorTask = null;
    /**
     * Set by stop, or by cancelOnError when the error came from the server side. While it is set,
     * results are not stored as values and error blocks log code 500.
     */
    private boolean cancelled;

    /**
     * Public switch that, together with isStoreToDb, decides whether finishMeasurement writes the
     * result to the history store.
     */
    public boolean enabled = true;
    private int errorCount;
    /**
     * Mean of the three fastest HTTP ping samples. It is 0 unless exactly five samples were
     * reported.
     */
    private int trimmedAvgDelay;
    private final SpeedTestPrefs configStore = SpeedTestPrefs.INSTANCE;

    /**
     * Connection snapshots taken at the start of each step. finishMeasurement passes them to
     * selectBestNetwork.
     */
    private List<ConnectionInfo> resultEntries = new ArrayList<>();
    /**
     * Wi-Fi connection seen by the last router probe. Its BSSID is the key for vendor
     * registration.
     */
    private WifiInfoSnapshot currentRouter = null;
    /**
     * Vendor looked up for currentRouter. The response handlers register a vendor only while this
     * is still UNKNOWN.
     */
    private RouterVendorRegistry.RouterVendor routerType = RouterVendorRegistry.RouterVendor.UNKNOWN;

    /**
     * Private construction through create only. The Handler takes this engine as callback, so the
     * thread that calls create must have a Looper.
     */
    private SpeedTestEngine(Context ctx, SpeedTestSettings config, SpeedTestLogBuffer extraCollector) {
        appContext = ctx;
        testConfig = config;
        handler = new Handler(this);
        targetSet = new ServerConfig(testConfig);
        // Fixed size of 128 slots. Indexes are not range-checked against sampleCount in the web
        // handler, because only slot 0 is used there.
        pingSamples = new TransferStats[128];
        appUid = appContext.getApplicationInfo().uid;
        this.extraCollector = extraCollector;
    }

    /**
     * Adds this run to the per-day Wi-Fi or mobile counter and resets the counters on a new day.
     * Example: the stored timestamp is yesterday, the stored counters are 3 Wi-Fi and 1 mobile,
     * and the current run is on Wi-Fi. The day check fails, so the counters become 1 and 0.
     */
    private void updateCounters() {
        boolean mobile = NetworkUtil.isMobileNetwork(false);
        int wifiRuns = mobile ? 0 : 1;
        int cellRuns = mobile ? 1 : 0;

        // Compared at day granularity, so two runs on the same calendar day add up whatever their
        // hour.
        if (DateUtil.getStartOfDay(configStore.getSpeedTestTs()) == DateUtil.getStartOfDay(measureTimeMs)) {
            wifiRuns += configStore.getDailySpeedTestCounterWifi();
            cellRuns += configStore.getDailySpeedTestCounterMobile();
        }
        // The timestamp is stored after both counters, so the next call compares against this run.
        configStore.setDailySpeedTestCounterWifi(wifiRuns);
        configStore.setDailySpeedTestCounterMobile(cellRuns);
        configStore.setSpeedTestTs(measureTimeMs);
    }

    public String getUidToken() {
        return uidToken;
    }

    /**
     * Synchronizes on the previous listener, the same lock handleMessage holds while calling it. A
     * swap therefore waits until a callback to the old listener has returned.
     */
    public void setListener(ResultBundleListener n) {
        ResultBundleListener current = listener;
        if (current == null) {
            listener = n;
        } else {
            synchronized (current) {
                listener = n;
            }
        }
    }

    /**
     * Takes the same lock as handleMessage, so the listener is cleared only after a running
     * callback has finished.
     */
    public void clearListener() {
        ResultBundleListener current = listener;
        if (current != null) {
            synchronized (current) {
                listener = null;
            }
        }
    }

    /**
     * Drops every queued message and callback, including pending cancels and the 500 ms 303 ticks.
     */
    public void cancelPendingMessages() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public long getStartTime() {
        return startTimeMs;
    }

    /**
     * Runs one step of the test sequence; a disabled step passes on to the next one.
     */
    public void handleStep(int step) {

        // The step order is 0, 1, 2, 3, 4, 6, 5, 8, 10. Each disabled step recurses into the next,
        // so several steps can be passed over in one call. Step 9 is reached only when requested
        // directly, and step 7 has no case.
        switch (step) {
            // Step 0 fetches the speed test configuration on a worker thread. The result arrives
            // as messages, for example 2001 with a server bundle or 1000.
            case 0:
                startWorker();
                Monitor.getInstance().refreshDualSim();
                break;

            // Step 1 reuses the ping flag to run a pre-download, which happens only on Wi-Fi.
            case 1:
                if (testConfig.getPing()) {
                    startPingWifi();
                } else {
                    handleStep(2);
                }
                break;

            // Each measuring step first records a connection snapshot through addResultEntry, so
            // the list grows by one entry per step run.
            case 2:
                if (testConfig.getDl()) {
                    addResultEntry();
                    startDownloadTest();
                } else {
                    handleStep(3);
                }
                break;

            // Upload, ICMP, HTTP ping, web and video steps are also gated by isTimedOut with their
            // own threshold, which compares it with the last stored download rate.
            case 3:
                if (testConfig.getUl() && isTimedOut(testConfig.getAutoUlEval())) {
                    addResultEntry();
                    startUploadTest();
                } else {
                    handleStep(4);
                }
                break;

            case 4:
                if (testConfig.getPing() && isTimedOut(testConfig.getAutoPingEval())) {
                    addResultEntry();
                    startPingIcmp();
                } else {
                    handleStep(6);
                }
                break;

            // Step 5 (web) comes after step 6 (HTTP ping) in the order and leads to step 8
            // (video).
            case 5:
                if (testConfig.getWeb() && isTimedOut(testConfig.getAutoWebEval())) {
                    addResultEntry();
                    startWebDownload();
                } else {
                    handleStep(8);
                }
                break;

            case 6:
                if (testConfig.getHttpPing() && isTimedOut(testConfig.getAutoPingEval())) {
                    addResultEntry();
                    startPingHttp();
                } else {
                    handleStep(5);
                }
                break;

            case 8:
                if (testConfig.getVideo() && isTimedOut(testConfig.getAutoVideoEval())) {
                    addResultEntry();
                    startMonitor();
                } else {
                    handleStep(10);
                }
                break;

            // Step 9 starts the run at once when the settings do not ask for a start message.
            // Otherwise message 1000 calls runPreCheck.
            case 9:
                if (!testConfig.isStart()) {
                    runPreCheck();
                }
                break;

            // The last step either requests feedback, which leads to messages 601 and 602, or
            // queues a cancel message without a reason, which ends the run through
            // finishMeasurement.
            case 10:
                if (testConfig.getFeedback()) {
                    requestLocation();
                } else if (handler != null) {
                    cancelOnError(false);
                }
                break;

            default:
                break;
        }

    }

    /**
     * The connection snapshot records whether the active network is Wi-Fi at the moment the step
     * starts.
     */
    private void addResultEntry() {
        resultEntries.add(ConnectionInfo.create(isWifi()));
    }

    /**
     * Cancels synchronously: it flags the run, interrupts and cancels a live worker, and stops
     * both collectors and the video task. It posts no message, so any completion message comes
     * from the stopped tasks.
     */
    public void stop() {
        cancelled = true;
        // The task reference is cancelled only while its thread is alive. A finished worker keeps
        // its task until the next start replaces it.
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            if (taskRunnable != null) {
                taskRunnable.cancel();
                taskRunnable = null;
            }
            workerThread = null;
        }
        if (downloadTask != null) {
            downloadTask.stop();
        }
        if (uploadTask != null) {
            uploadTask.stop();
        }
        if (monitorTask != null) {
            monitorTask.cancel();
        }
    }

    /**
     * Clears the queue and per-run results before a new run. Measured values become 0, while
     * averages and B50 values become -1 meaning not measured.
     */
    private void reset() {
        handler.removeCallbacksAndMessages(null);
        testStage = 0;
        sampleCount = 0;
        errorCode = 0;
        dlMainResult = 0;
        ulMainResult = 0;
        pingDelay = 0;
        pingMean = 0;
        pingJitter = 0;
        avgDelay = 0;
        minDelay = 0;
        maxDelay = 0;
        lastPing = 0;
        connectionType = 0;
        dlB50Result = -1;
        dlAvgResult = -1;
        ulB50Result = -1;
        ulAvgResult = -1;
        sampleCount = 0;
        errorCode = 0;
        // A fresh empty object, so feedback parsing from a previous run cannot leak into this one.
        responseJson = new JSONObject();

        Arrays.fill(pingSamples, null);
        resultLog.setLength(0);

        // After clearing, one snapshot is added at once, so the list never starts a run empty.
        resultEntries.clear();
        addResultEntry();
    }

    /**
     * Writes the run header block into resultLog. Example with download and ping enabled only and
     * config version 7: cfg{7#1#0#1#0#0#0#0}, with the flag order dl, ul, ping, httpPing, web,
     * video, feedback.
     */
    private void buildConfigLog() {
        resultLog.append("SpeedTestConfig{stType{").append(testConfig.getType().getId()).append("}");
        // Logs mobile first, then Wi-Fi. The counters already include this run, because
        // updateCounters runs before buildConfigLog.
        resultLog.append("stCounter{").append(configStore.getDailySpeedTestCounterMobile()).append("#")
                .append(configStore.getDailySpeedTestCounterWifi()).append("}");
        resultLog.append("uid{").append(uidToken).append("}");
        resultLog.append(buildTargetsParams().toString());
        resultLog.append("cfg{").append(testConfig.getCfgVer()).append("#").
                append(testConfig.getDl() ? 1 : 0).append("#").
                append(testConfig.getUl() ? 1 : 0).append("#").
                append(testConfig.getPing() ? 1 : 0).append("#").
                append(testConfig.getHttpPing() ? 1 : 0).append("#").
                append(testConfig.getWeb() ? 1 : 0).append("#").
                append(testConfig.getVideo() ? 1 : 0).append("#").
                append(testConfig.getFeedback() ? 1 : 0).
                append("}").append("}");
    }

    /**
     * Serializes the whole server set under the key "targets" for the header block.
     */
    private JsonBuilder buildTargetsParams() {
        return new JsonBuilder().putWritable("targets", targetSet);
    }

    /**
     * The configuration task receives the handler and reports back only through messages.
     */
    private void startWorker() {
        taskRunnable = new SpeedtestConfigTask(handler);
        workerThread = new Thread(taskRunnable);
        workerThread.start();
    }

    /**
     * Order matters here. measureTimeMs must be set before updateCounters and the request id use
     * it, and reset must precede buildConfigLog so the header lands in an emptied resultLog.
     */
    private void startMeasurement() {
        measureTimeMs = SystemStats.getCurrentTimeMillis();

        // The result may already exist from step 1. Its test id is overwritten with the run start
        // time either way.
        resultRecorder = getOrCreateResult();
        resultRecorder.setTestId(measureTimeMs);
        resultRecorder.setThroughputCalculationMethod(
                ThroughputCalculationMethod.fromInteger(testConfig.getTputMethod()));
        uidToken = RequestIdGenerator.createRequestId(measureTimeMs);

        updateCounters();

        PermissionModule perm = Monitor.getPermissionModule();
        // Automatic runs request a fresh GPS fix and cell update so the later reports have current
        // location and radio data. Without GPS permission any existing locator is stopped and
        // dropped.
        if (testConfig.getType() == TestTrigger.AUTOMATIC) {
            if (perm.isLocationGps()) {
                if (gpsLocator == null) {
                    gpsLocator = new GpsLocator();
                }
                gpsLocator.requestProvider("gps");
            } else {
                if (gpsLocator != null) {
                    gpsLocator.stopUpdates();
                }
                gpsLocator = null;
            }
            ServiceRegistry.getTelephonyApi().requestCellUpdate();
        }

        // Speed test mode scheduling runs for manual and automatic runs alike.
        if (perm.hasSpeedtestMode()) {
            Monitor.getInstance().scheduleRefresh(perm.getSpeedtestMode());
        }

        reset();
        buildConfigLog();

        // Message 0 has no case in handleMessage, so the listener receives type 0 with progress 0.
        handler.sendEmptyMessage(0);
    }

    /**
     * Resets ping and throughput fields before the download, so values from an earlier step in the
     * same engine are not reported again.
     */
    private void startDownloadTest() {
        cancelled = false;
        testStage = 2;
        dlMainResult = 0;
        ulMainResult = 0;
        pingDelay = 0;
        pingMean = 0;
        pingJitter = 0;
        avgDelay = 0;
        minDelay = 0;
        maxDelay = 0;
        lastPing = 0;
        connectionType = 0;
        dlB50Result = -1;
        dlAvgResult = -1;
        ulB50Result = -1;
        ulAvgResult = -1;
        // The URL and the byte cap below are chosen by network class: Wi-Fi, then 4G or 5G, then
        // any other cellular.
        String url = buildDownloadUrl();
        sampleCount = 0;
        errorCode = 0;
        responseJson = new JSONObject();
        Arrays.fill(pingSamples, null);

        logBuffer.setLength(0);

        logBuffer.append("SpeedTestDL{v{").append(4).append("}");
        logBuffer.append("tputcalc{").append(testConfig.getTputMethod()).append("}");

        startTimeMs = SystemStats.getCurrentTimeMillis();
        // The collector is created only once. Later runs keep the stream count and timeout of the
        // first creation, even when the settings change.
        if (downloadTask == null) {
            downloadTask = new ThroughputCollector(
                    handler,
                    testConfig.getDlStreams(),
                    ThroughputCalculationMethod.fromInteger(testConfig.getTputMethod()),
                    true,
                    testConfig.getDlTimeoutMs());
        }

        // INIT and PRE environment reports are both written into the DL block before the transfer
        // starts.
        appendEvent(EventBuilder.EnvironmentMode.INIT);
        appendEvent(EventBuilder.EnvironmentMode.PRE);

        // Progress arrives as 101 or 201 messages and completion as 102 or 103, which call
        // finishDownload.
        downloadTask.startDownload(url, getDownloadLimit());
    }

    /**
     * Starts the test run if no skip reason applies, otherwise reports the skip and finishes.
     */
    private void runPreCheck() {
        // Servers must be created before eligibility is evaluated, because the check uses the
        // default server.
        targetSet.createTests();
        SpeedTestListener.SkipReason reason = SpeedTestEligibility.evaluateSkipReason(targetSet.getDefaultServer(), testConfig);
        // NONE starts the run. Any other reason is posted as message 1002 and the run is finished
        // without a result.
        if (reason == SpeedTestListener.SkipReason.NONE) {
            startMeasurement();
        } else {
            // Handled later: message 1002 puts the reason under "skippedReason" in the listener
            // bundle.
            handler.obtainMessage(1002, Integer.valueOf(reason.toInteger())).sendToTarget();
            // With the result cleared, finishMeasurement only flushes, stops GPS and clears
            // buffers. It skips both storage and upload.
            resultRecorder = null;
            finishMeasurement();
        }
    }

    /**
     * Unlike the download start, only upload fields are cleared, so the download results stay
     * available to later steps and to isResultUsable.
     */
    private void startUploadTest() {
        String url = targetSet.getUplinkTest().getTargetUrl();
        testStage = 3;
        ulMainResult = 0;
        sampleCount = 0;
        Arrays.fill(pingSamples, null);

        logBuffer.setLength(0);
        logBuffer.append("SpeedTestUL{v{4}");
        logBuffer.append("tputcalc{" + testConfig.getTputMethod() + "}");

        startTimeMs = SystemStats.getCurrentTimeMillis();
        if (uploadTask == null) {
            uploadTask = new ThroughputCollector(
                    handler,
                    testConfig.getUlStreams(),
                    ThroughputCalculationMethod.fromInteger(testConfig.getTputMethod()),
                    false,
                    testConfig.getUlTimeoutMs());
        }

        appendEvent(EventBuilder.EnvironmentMode.INIT);
        appendEvent(EventBuilder.EnvironmentMode.PRE);

        // The byte cap comes from getUploadLimit. Completion arrives as 202 or 203 and calls
        // finishUpload.
        uploadTask.startUpload(url, getUploadLimit());
    }

    /**
     * Launches the ICMP ping worker and opens a PingICMP block. The response arrives as message
     * 304 carrying the target URL.
     */
    private void startPingIcmp() {
        logBuffer.setLength(0);
        testStage = 4;
        pingDelay = 0;
        pingMean = 0;
        pingJitter = 0;
        pingAvgRtt = 0;
        sampleCount = 0;

        Arrays.fill(pingSamples, null);

        String url = targetSet.getIcmpPingTest().getTargetUrl();
        taskRunnable = new PingTask(handler, url, PingTask.PingTarget.ICMP_URL, testConfig);
        workerThread = new Thread(taskRunnable);

        startTimeMs = SystemStats.getCurrentTimeMillis();

        logBuffer.setLength(0);

        logBuffer.append("PingICMP{v{3}");
        logBuffer.append("url{").append(url).append("}");
        // Logs the command line as "ping" plus the configured parameters and the target, e.g.
        // "ping -c 5 host", which reflects the parameters given to PingTask.
        logBuffer.append("cmd{").append("ping").append(" ")
                .append(testConfig.getPingIcmpParams()).append(" ").append(url).append("}");
        logBuffer.append("dt{").append(DateUtil.formatTimestamp(startTimeMs)).append("}");

        appendEvent(EventBuilder.EnvironmentMode.PRE);
        workerThread.start();
    }

    /**
     * Makes sure the result exists before any later step writes into it, even when step 0 did not
     * run.
     */
    private void startPingWifi() {
        resultRecorder = getOrCreateResult();
        resultRecorder.setTestId(measureTimeMs);

        // The pre-download targets the default server and runs only on Wi-Fi. Otherwise message
        // 320 is posted at once, and since it has no case it only reaches the listener.
        if (isWifi()) {
            taskRunnable = new PreDownloadTask(handler, targetSet.getDefaultServer().getTargetUrl());
            workerThread = new Thread(taskRunnable);
            workerThread.start();
        } else {
            handler.obtainMessage(320, null).sendToTarget();
        }
    }

    /**
     * Pings the default gateway after a successful ICMP ping on Wi-Fi. Its 304 response does not
     * match the ICMP URL and takes the router-probe branch.
     */
    private void startPingGateway() {
        String url = NetworkUtil.getGatewayAddress();

        taskRunnable = new PingTask(handler, url, PingTask.PingTarget.ICMP_GATEWAY,
                testConfig);
        workerThread = new Thread(taskRunnable);

        startTimeMs = SystemStats.getCurrentTimeMillis();

        logBuffer.setLength(0);

        logBuffer.append("PingGW{v{3}");
        logBuffer.append("url{").append(url).append("}");
        logBuffer.append("cmd{").append("ping").append(" ")
                .append(testConfig.getPingIcmpParams()).append(" ").append(url).append("}");
        logBuffer.append("dt{").append(DateUtil.formatTimestamp(startTimeMs)).append("}");

        appendEvent(EventBuilder.EnvironmentMode.PRE);
        workerThread.start();
    }

    /**
     * Starts the UPnP SOAP router probe when the BSSID is registered under the vendor handled by
     * UPnP, or when it is unknown and IAD probing is enabled. A true result means the flow
     * continues with message 99.
     */
    private boolean detectFritzBox() {
        WifiInfoSnapshot currentWifi = ServiceRegistry.getWifiApi().getConnectionInfo();
        currentRouter = currentWifi;
        if (currentWifi != null) {
            String routerMac = currentWifi.getBssid();
            routerType = RouterVendorRegistry.getInstance().lookup(routerMac);
            // A BSSID registered under another vendor or as not supported never reaches this
            // probe.
            if ((routerType == RouterVendorRegistry.RouterVendor.UNKNOWN && testConfig.isIadTae())
                    || routerType == RouterVendorRegistry.RouterVendor.FRITZBOX) {
                String url = NetworkUtil.getGatewayAddress();
                taskRunnable = new UpnpSoapTask(handler, url);
                workerThread = new Thread(taskRunnable);
                workerThread.start();
                return true;
            }
        }
        return false;
    }

    private void handleUPnpResponse(String result) {
        if (resultLog != null && result != null && result.length() > 0) {
            // The body is Base64 encoded without line breaks. The Base64 alphabet has no braces,
            // so the raw response cannot break the brace-delimited log.
            String encoded = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
            resultLog.append("UPnP{").append(encoded).append("}");
        }
        // A new result is parsed every time. Only a successful parse is attached to the TestState.
        lastResponse = new UpnpQueryResult(currentRouter);
        boolean okay = lastResponse.parseResponse(result);
        if (resultRecorder != null && okay) {
            resultRecorder.setQueryResult(lastResponse);
        }
        // A successful answer from an unknown router registers its BSSID under the UPnP vendor, so
        // later runs go straight to this probe.
        if (currentRouter != null && okay && routerType == RouterVendorRegistry.RouterVendor.UNKNOWN) {
            RouterVendorRegistry.getInstance().register(currentRouter.getBssid(), RouterVendorRegistry.RouterVendor.FRITZBOX);
        }
    }

    /**
     * Starts the IAD HTTP status probe under the same vendor rules as the UPnP probe, with its own
     * vendor value. A true result means the flow continues with message 98.
     */
    private boolean detectEasyBox() {
        WifiInfoSnapshot currentWifi = ServiceRegistry.getWifiApi().getConnectionInfo();
        currentRouter = currentWifi;
        if (currentWifi != null) {
            String routerMac = currentWifi.getBssid();
            routerType = RouterVendorRegistry.getInstance().lookup(routerMac);
            if ((routerType == RouterVendorRegistry.RouterVendor.UNKNOWN && testConfig.isIadTae())
                    || routerType == RouterVendorRegistry.RouterVendor.EASYBOX) {
                String url = NetworkUtil.getGatewayAddress();
                taskRunnable = new IadStatusTask(handler, url);
                workerThread = new Thread(taskRunnable);
                workerThread.start();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the IAD status body in the same way as the UPnP body, under the log tag IADHttp.
     */
    private void handleIadResponse(String result) {
        if (result != null && result.length() > 0) {
            String encoded = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
            resultLog.append("IADHttp{").append(encoded).append("}");
        }
        lastResponse = new HttpQueryResult(currentRouter);
        boolean okay = lastResponse.parseResponse(result);
        if (resultRecorder != null && okay) {
            resultRecorder.setQueryResult(lastResponse);
        }
        // An unknown router is registered on success as the IAD vendor and on failure as
        // NOT_SUPPORTED. Neither probe then runs for that BSSID again.
        if (currentRouter != null) {
            if (okay && routerType == RouterVendorRegistry.RouterVendor.UNKNOWN) {
                RouterVendorRegistry.getInstance().register(currentRouter.getBssid(), RouterVendorRegistry.RouterVendor.EASYBOX);
            } else if (!okay && routerType == RouterVendorRegistry.RouterVendor.UNKNOWN) {
                RouterVendorRegistry.getInstance().register(currentRouter.getBssid(), RouterVendorRegistry.RouterVendor.NOT_SUPPORTED);
            }
        }
    }

    /**
     * Clears HTTP ping results and both error codes, so an earlier ICMP error does not count
     * against this step.
     */
    private void startPingHttp() {
        testStage = 6;
        avgDelay = 0;
        minDelay = 0;
        maxDelay = 0;
        trimmedAvgDelay = 0;
        httpPingError = 0;
        errorCode = 0;
        responseErrorCode = 0;
        sampleCount = 0;

        Arrays.fill(pingSamples, null);

        String url = targetSet.getHttpPingTest().getTargetUrl();
        // The task writes its samples into measurementBatch and posts 312 when done, and
        // handleReport reads them back from there.
        taskRunnable = new HttpTestTask(handler, measurementBatch, url, 5);
        workerThread = new Thread(taskRunnable);

        startTimeMs = SystemStats.getCurrentTimeMillis();

        logBuffer.setLength(0);

        logBuffer.append("PingHTTP{v{3}");
        logBuffer.append("url{").append(url).append("}");
        logBuffer.append("dt{").append(DateUtil.formatTimestamp(startTimeMs)).append("}");

        appendEvent(EventBuilder.EnvironmentMode.PRE);
        workerThread.start();
    }

    /**
     * Gives callers a timing client bound to this handler. Its timestamps return as messages 402
     * and 403 and fill the web block opened by startWebDownload.
     */
    public WebPageTimingClient createWebTask() {
        return new WebPageTimingClient(handler);
    }

    /**
     * Opens the WebDownload block and takes traffic baselines. No request is issued here, and the
     * block stays open until recordPingResult closes it.
     */
    private void startWebDownload() {
        testStage = 5;
        sampleCount = 0;
        webCount = 0;
        Arrays.fill(pingSamples, null);

        startTimeMs = SystemStats.getCurrentTimeMillis();

        logBuffer.setLength(0);
        if (resultRecorder != null) {

            logBuffer.append("WebDownload{v{1}");
            logBuffer.append("dt{").append(DateUtil.formatTimestamp(startTimeMs)).append("}");

            appendEvent(EventBuilder.EnvironmentMode.PRE);

            logBuffer.append("skipped{");
            // Web timing runs only when the earlier download and upload results pass
            // isResultUsable. Otherwise the block is closed at once with skipped{true}.
            final boolean skip = !isResultUsable();
            logBuffer.append(skip).append("}");

            if (skip) {
                logBuffer.append("}");
                resultLog.append(logBuffer.toString());
                return;
            }

            // Baselines for the per-app, mobile and total byte counters. recordPingResult turns
            // them into the traffic of the page load.
            final long time = SystemStats.getCurrentTimeMillis();
            uidRxBytes = TrafficStatsReader.getRxBytes(appUid, time);
            uidTxBytes = TrafficStatsReader.getTxBytes(appUid, time);

            mobileRxBytes = TrafficStats.getMobileRxBytes();
            mobileTxBytes = TrafficStats.getMobileTxBytes();
            totalRxBytes = TrafficStats.getTotalRxBytes();
            totalTxBytes = TrafficStats.getTotalTxBytes();

            // The website URL is kept so that getTargetUrl returns the URL actually tested.
            final String url = websiteUrl = targetSet.getWebsiteTest().getTargetUrl();
            resultRecorder.setIpAddress(url);
        }
    }

    /**
     * Prefers the GPS locator's last fix when LocationUtil rates it better than the monitor's
     * current location. Either value may be null.
     */
    public Location getLocation() {
        Location location = Monitor.getCurrentLocation();
        if (gpsLocator != null) {
            Location gpsLoc = gpsLocator.getLastLocation();
            if (LocationUtil.isBetterLocation(gpsLoc, location)) {
                location = gpsLoc;
            }
        }
        return location;
    }

    public Location getValidLocation() {
        Location location = getLocation();

        // Accepts a fix only if it is at most 300 seconds (five minutes) old.
        if (location != null && LocationUtil.getLocationAgeSeconds(location) <= 300L) {
            return location;
        }
        return null;
    }

    /**
     * Ends the run. It flushes the monitor, stops GPS and, when a result exists, stores it and
     * uploads the log, then clears every buffer and flag for the next run.
     */
    private void finishMeasurement() {
        Monitor.getInstance().flush();
        if (gpsLocator != null) {
            gpsLocator.stopUpdates();
        }

        if (resultRecorder != null) {
            Location loc = getValidLocation();
            if (loc != null) {
                resultRecorder.setMaxLatency(loc.getLatitude());
                resultRecorder.setMinLatency(loc.getLongitude());
            }
            UpdateChecker.handleChange();
            if (testConfig.isStoreToDb() && enabled) {
                resultRecorder.setInfo(NetworkTechnologyCalculator.selectBestNetwork(resultEntries));
                resultRecorder.setFinished(testConfig.getDl());
                resultRecorder.setCancelled(testConfig.getUl());
                resultRecorder.setTimedOut(testConfig.getHttpPing());
                resultRecorder.setFailed(testConfig.getPing());
                resultRecorder.setWarning(testConfig.getWeb());
                resultRecorder.setCached(testConfig.getVideo());
                SpeedTestHistoryStore.addListener(resultRecorder);
            }

            // Automatic runs are marked with their own upload type.
            final UploadConfig config = new UploadConfig().asSpeedTest();
            if (testConfig.getType() == TestTrigger.AUTOMATIC) {
                config.setType(UploadConfig.UploadType.AUTOSPEEDTEST);
            }
            // Any step error in a run that was not cancelled marks the upload as compressed.
            if (!cancelled && (errorCode != 0 || httpPingError != 0 || responseErrorCode != 0)) {
                config.setCompressed(true);
            }
            // The full log text is passed through setUploadUrl and sent asynchronously.
            config.setUploadUrl(buildResultString());

            HttpUtil.sendAsync(config);
        }
        // Runs even when there was no result, so a skipped or aborted run leaves no log text for
        // the next one.
        logBuffer.setLength(0);
        resultLog.setLength(0);

        cancelled = false;
        errorCode = 0;
        sampleCount = 0;
        Arrays.fill(pingSamples, null);

        // Drops cancel messages still queued, so a second one cannot run this method again right
        // after.
        handler.removeMessages(1);
    }

    /**
     * Builds the upload text in this order: monitor debug info, the extra entries as JSON when any
     * exist, then resultLog. For automatic-test settings, auto-test info is added to resultLog
     * first, so it lands at the end.
     */
    private String buildResultString() {
        if (testConfig instanceof SpeedTestAutoConfig) {
            TelemetryMonitor c = Monitor.getMonitorComponent();
            if (c != null) {
                c.getAutoTestManager().appendInfo(resultLog);
            }
        }

        StringBuilder result = new StringBuilder(MAX_RESPONSE_LOG_LENGTH);
        TelemetryMonitor c = Monitor.getMonitorComponent();
        if (c != null) {
            c.appendDebugInfo(result);
        }

        if (extraCollector.hasEntries()) {
            JsonBuilder extra = new JsonBuilder();
            extraCollector.writeTo(extra);
            result.append(extra.toString());
        }

        return result.append(resultLog).toString();
    }

    /**
     * With a result, requests feedback using the location, or 0.0 and 0.0 when there is none. The
     * answer arrives through onResult or onError as message 601. Without a result, an empty JSON
     * is posted straight to 601.
     */
    private void requestLocation() {
        final Location loc = getLocation();

        if (resultRecorder != null) {
            double lat;
            double lon;
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            } else {
                lat = 0.0;
                lon = 0.0;
            }
            new SpeedtestRequest().requestSpeedtest(this, lat, lon, 2000);
        } else {
            handler.obtainMessage(601, new JSONObject()).sendToTarget();
        }
    }

    /**
     * Last feedback answer. reset and startDownloadTest set it to an empty object.
     */
    private JSONObject responseJson;

    /**
     * Parses the feedback answer and always posts 602 afterwards, even when parsing fails or the
     * answer is empty.
     */
    private void handleJsonResponse(JSONObject response) {
        responseJson = response;
        // wifi and mobile results are reported under different keys
        String field = (connectionType == 0) ? "w" : "m";
        if (responseJson != null && responseJson.length() > 0) {

            try {
                // The "res" value is read only to check it exists. A missing key throws and
                // abandons the whole parse.
                responseJson.getInt("res");
                JSONArray array = responseJson.getJSONArray("fbk");
                // Each "fbk" entry has a type "t" and a value under the network key. Unknown types
                // are ignored, and a missing key stops the loop silently at that entry.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    String type = entry.getString("t");
                    if ("d".equals(type)) {
                        dlSpeed = (int) entry.getDouble(field);
                        resultRecorder.setRetryCount(dlSpeed);
                    } else if ("u".equals(type)) {
                        ulSpeed = (int) entry.getDouble(field);
                        resultRecorder.setBufferCount(ulSpeed);
                    } else if ("p".equals(type)) {
                        int ping = (int) entry.getDouble(field);
                        resultRecorder.setStreamIndex(ping);
                    } else if ("vl".equals(type)) {
                        int loading = (int) entry.getDouble(field);
                        resultRecorder.setWorkerCount(loading);
                    } else if ("vs".equals(type)) {
                        int stalls = (int) entry.getDouble(field);
                        resultRecorder.setThreadCount(stalls);
                    } else if ("vtp".equals(type)) {
                        long watch = entry.getLong(field);
                        resultRecorder.setElapsedMillis(watch);
                    }
                }
            } catch (Exception e) {
            }
        }
        this.handler.sendEmptyMessage(602);
    }

    /**
     * Any exception from the connectivity lookup counts as not Wi-Fi, and so does having no active
     * network.
     */
    private boolean isWifi() {
        boolean result = false;
        try {
            NetworkInfo ni = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();
            if (ni != null && ConnectivityManager.TYPE_WIFI == ni.getType()) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The 4G and 5G classes share the "4g" limits and files. An exception while reading the
     * network type counts as neither.
     */
    private boolean isCellular4G() {
        boolean result = false;
        try {
            if (NetworkUtil.getCurrentNetworkType().getGroup() == NetworkGeneration.CLASS_4G ||
                    NetworkUtil.getCurrentNetworkType().getGroup() == NetworkGeneration.CLASS_5G) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Converts the configured megabytes to bytes. Example: 50 MB gives 50 × 1024 × 1024 =
     * 52,428,800.
     */
    private int getDownloadLimit() {
        int size = (isWifi()) ? testConfig.getDlMbMaxWifi() :
                (isCellular4G()) ? testConfig.getDlMbMaxCell4g() : testConfig.getDlMbMaxCellEtc();

        return size * 1024 * 1024;
    }

    /**
     * Appends the configured file name for the network class to the download server's base URL.
     */
    private String buildDownloadUrl() {
        final String baseUrl = targetSet.getDownlinkTest().getTargetUrl();

        return (isWifi()) ? baseUrl + testConfig.getDlFileWifi() :
                (isCellular4G()) ? baseUrl + testConfig.getDlFileCell4g() : baseUrl + testConfig.getDlFileCellEtc();
    }

    private int getUploadLimit() {
        int size = (isWifi()) ? testConfig.getUlMbMaxWifi() :
                (isCellular4G()) ? testConfig.getUlMbMaxCell4g() : testConfig.getUlMbMaxCellEtc();

        return size * 1024 * 1024;
    }

    /**
     * Decides whether the web step runs. Forced web always passes; otherwise all four earlier
     * values must reach their minimums. Those are the download main result of 200 and upload main
     * result of 100 (stored as packet and error counts), 150 KiB = 153,600 download bytes and 75
     * KiB = 76,800 upload bytes (stored as progress and thread index).
     */
    private boolean isResultUsable() {
        if (testConfig.getForcedWeb()) {
            return true;
        } else if (resultRecorder == null) {
            return false;
        }

        return !(resultRecorder.getPacketCount() < 200
                || resultRecorder.getErrorCount() < 100
                || resultRecorder.getProgress() < 150 * 1024
                || resultRecorder.getThreadIndex() < 75 * 1024);
    }

    /**
     * Falls back to the configured website target until a web step has recorded its URL.
     */
    public String getTargetUrl() {
        return (websiteUrl != null && websiteUrl.length() > 0) ? websiteUrl :
                targetSet.getWebsiteTest().getTargetUrl();
    }

    /**
     * Feedback callbacks are moved onto the handler thread as message 601. Errors pass an empty
     * object, which handleJsonResponse skips.
     */
    @Override
    public void onResult(JSONObject result) {
        handler.obtainMessage(601, result).sendToTarget();
    }

    @Override
    public void onError() {
        handler.obtainMessage(601, new JSONObject()).sendToTarget();
    }

    public QueryResult getCurrentResponse() {
        return lastResponse;
    }

    /**
     * Registers for cell and signal callbacks, which keep dataConnection up to date.
     */
    public void register() {
        Monitor.getInstance().getListenerRegistry().register(this);
    }

    public void unregister() {
        Monitor.getInstance().getListenerRegistry().unregister(this);
    }

    /**
     * Builds an environment report for the given phase from the run time, the data cell and the
     * current location.
     */
    private JsonBuilder buildEventData(EventBuilder.EnvironmentMode mode) {
        return EventBuilder.buildReport(mode, measureTimeMs, dataConnection, getLocation());
    }

    /**
     * Writes the report into the current step's block and then, for PRE and POST, queues the
     * signal-level message.
     */
    private void appendEvent(EventBuilder.EnvironmentMode mode) {
        JsonBuilder builder = buildEventData(mode);
        logBuffer.append(builder.toString());
        notifyEvent(mode);
    }

    /**
     * Posts message 24 carrying the data cell's signal level, which reaches the listener as
     * INSTANT_MEASURE. Only PRE and POST phases with a known data cell post it.
     */
    void notifyEvent(EventBuilder.EnvironmentMode mode) {
        final boolean sendEvent = (mode == EventBuilder.EnvironmentMode.PRE || mode == EventBuilder.EnvironmentMode.POST);
        if (sendEvent && dataConnection != null) {
            if (handler != null) {
                Message m = new Message();
                m.what = 24;
                m.arg1 = dataConnection.getSignalLevel();
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Adds errorCode{…} when the step failed or was cancelled. Cancellation logs 500 in place of
     * the real code and leaves out the message.
     */
    private void appendErrorInfo() {
        if (errorCode > 0 || cancelled) {
            logBuffer.append("errorCode{");
            if (cancelled) {
                logBuffer.append(500);
            } else {
                logBuffer.append(errorCode);
            }
            logBuffer.append("}");
            if (!cancelled && errorMsg != null && errorMsg.length() > 0) {
                logBuffer.append("errorMsg{");
                // Braces are removed from the message so it cannot unbalance the block, e.g. "bad
                // {host}" becomes "bad host".
                logBuffer.append(errorMsg.replace("{", "").replace("}", ""));
                logBuffer.append("}");
            }
        }
    }

    /**
     * Closes a ping block. It logs the POST report and the response text, and takes the error code
     * from getSignalStrength under the same rules as appendErrorInfo.
     */
    private void appendResponse(TestInfoBuilder request) {
        appendEvent(EventBuilder.EnvironmentMode.POST);
        String resp = request.getIspName();
        logBuffer.append("resp{").append(resp).append("}");

        if (request.getSignalStrength() > 0 || cancelled) {
            logBuffer.append("errorCode{");
            if (cancelled) {
                logBuffer.append(500);
            } else {
                logBuffer.append(request.getSignalStrength());
            }
            logBuffer.append("}");

            if (!cancelled && errorMsg != null && errorMsg.length() > 0) {
                logBuffer.append("errorMsg{");
                logBuffer.append(errorMsg.replace("{", "").replace("}", ""));
                logBuffer.append("}");
            }
        }
        logBuffer.append("}");
        resultLog.append(logBuffer.toString());
    }

    /**
     * Stores the ICMP error code and message. Ping values and the log block are written only when
     * the run is not cancelled and the code is 0.
     */
    private void handleResponse(TestInfoBuilder request) {
        responseErrorCode = request.getSignalStrength();
        errorMsg = request.getCellId();
        if (!cancelled && responseErrorCode == 0) {
            if (resultRecorder != null) {
                pingMean = (int) request.getAvgDownload();
                pingDelay = (int) request.getMinDownload();
                pingJitter = (int) request.getMaxDownload();
                int deviation = (int) request.getAvgUpload();

                resultRecorder.setMeanSpeed((double) pingMean);
                resultRecorder.setDownloadSpeed((double) pingDelay);
                resultRecorder.setPeakSpeed((double) pingJitter);
                resultRecorder.setMedianSpeed((double) deviation);
            }
            // The average RTT is parsed from the response separately from the three ping values
            // above.
            pingAvgRtt = (int) PingParser.parseAverageRtt(request);
            appendResponse(request);
        }
    }

    /**
     * Turns the HTTP ping samples into min, max, mean, population standard deviation and, for
     * exactly five samples, a mean that leaves out the two slowest. It logs them and returns the
     * mean. Example with 20, 30, 25, 80 and 45 ms: mean 40, std dev √(2350/5) ≈ 21.68, trimmed
     * (200 − 45 − 80) / 3 = 25.
     */
    private int handleReport(PingResultSet result) {
        List<SpeedtestResult> report = result.getResults();

        final int size = report.size();
        int[] latencies = new int[size];
        int[] payloads = new int[size];
        int sum = 0;

        // min starts at 0 and is set from the first sample whose previous min is 0 before taking
        // the minimum. An empty report leaves every statistic at 0.
        int min = 0;
        int max = 0;
        int mean = 0;
        int trimmedMean = 0;
        double stdDev = 0;

        for (int i = 0; i < size; i++) {
            SpeedtestResult next = report.get(i);

            int delay = next.getRtt();
            min = (min == 0) ? delay : min;

            min = Math.min(delay, min);
            max = Math.max(delay, max);

            // When several samples fail, the last failing one supplies the code and message.
            if (next.getErrorCode() > 0) {
                errorCode = next.getErrorCode();
                errorMsg = next.getErrorMessage();
            }
            latencies[i] = delay;
            // The payload size is the content length when given, otherwise the total bytes minus
            // the header length.
            payloads[i] = (next.getContentLength() > 0) ? next.getContentLength() : next.getBytes() - next.getHeaderLength();
            sum += delay;
        }

        if (size > 0) {
            mean = (int) ((double) sum / size);
            for (int i = 0; i < size; i++) {
                // Uses the integer mean, so the deviation is measured from the truncated value.
                stdDev = stdDev + ((latencies[i] - mean) * (latencies[i] - mean));
            }
            stdDev = Math.sqrt((stdDev / size));

            if (size == 5) {
                int[] sorted = new int[size];
                System.arraycopy(latencies, 0, sorted, 0, size);
                Arrays.sort(sorted);
                // drop the two slowest samples
                trimmedMean = (int) ((double) (sum - sorted[3] - sorted[4]) / 3.0);
            }
        }

        // The error code is copied into httpPingError before errorCode is reset below, so
        // finishMeasurement still sees the failure.
        final int error = httpPingError = errorCode;
        if (!cancelled && error == 0) {
            appendEvent(EventBuilder.EnvironmentMode.POST);
            logBuffer.append("delay{");
            for (int i = 0; i < size; i++) {
                logBuffer.append(latencies[i]).append("#");
            }
            if (size > 0) {
                logBuffer.append(mean).append("#");
                // Locale.US keeps a decimal point in the log whatever the device locale is.
                logBuffer.append(String.format(Locale.US, "%.2f", Double.valueOf(stdDev)));
            }
            logBuffer.append("}");

            if (size > 0) {
                logBuffer.append("len{");
                for (int i = 0; i < size; i++) {
                    logBuffer.append(payloads[i]).append("#");
                }
                logBuffer.append("}");
            }

            for (int i = 0; i < size; i++) {
                logBuffer.append("conn{");
                SpeedtestResult ping = report.get(i);
                logBuffer.append(ping.getServerAddress());
                logBuffer.append("}");
            }
        }

        // The error block is written while errorCode still holds the value, and only then cleared.
        appendErrorInfo();
        errorCode = 0;
        errorMsg = "";

        logBuffer.append("}");
        resultLog.append(logBuffer.toString());
        // A cancelled run is ended by a queued cancel without a reason.
        if (cancelled) {
            cancelOnError(false);
        }

        avgDelay = mean;
        minDelay = min;
        maxDelay = max;
        int deviation = (int) stdDev;
        trimmedAvgDelay = trimmedMean;
        if (resultRecorder != null) {
            resultRecorder.setStdDevSpeed((double) mean);
            resultRecorder.setUploadSpeed((double) minDelay);
            resultRecorder.setAverageSpeed((double) maxDelay);
            resultRecorder.setFinalSpeed((double) deviation);
        }

        return mean;
    }

    /**
     * Reads the collector's rates, bytes and error into the fields and the result, and logs the DL
     * block. It also stores the rate and test id as the last downlink measurement that isTimedOut
     * reads. A failure with skipping enabled, or a cancel, ends the run.
     */
    private int finishDownload() {
        ThroughputCollector task = downloadTask;
        dlMainResult = task.calculateRate();
        dlAvgResult = task.getOverallRate();
        dlB50Result = task.getBest10Worst40Rate();
        dlB60Result = task.getBest10Worst30Rate();
        int bytesRead = task.getTotalBytes();
        errorCode = task.getErrorCode();
        errorMsg = task.getErrorMessage();

        if (resultRecorder != null) {
            resultRecorder.setPacketCount(dlMainResult);
            resultRecorder.setProgress(bytesRead);
            configStore.setLastMeasuredDownlinkSpeed((long) dlMainResult);
            configStore.setLastMeasuredDownlinkSpeedTs(resultRecorder.getTestId());

            // Decides whether feedback parsing reads the mobile or the Wi-Fi key.
            connectionType = NetworkUtil.isMobileNetwork(false) ? 1 : 0;

            appendEvent(EventBuilder.EnvironmentMode.POST);
            logBuffer.append("maxDurationSec{").append(task.getDurationSec()).append("}");
            logBuffer.append("maxDataVolumeMB{").append(task.getTotalMb()).append("}");
            logBuffer.append("url{").append(task.getBaseUrl()).append("}");

            appendIrqs(logBuffer, task.getResults());

            logBuffer.append(task.getConnLogs());
            logBuffer.append("clientResultMain{").append(dlMainResult).append("}");
            logBuffer.append("clientResultAvg{").append(dlAvgResult).append("}");
            logBuffer.append("clientResultB50{").append(dlB50Result).append("}");
            logBuffer.append("clientResultB60{").append(dlB60Result).append("}");
            task.appendTables(logBuffer);
            appendErrorInfo();
        }
        logBuffer.append("}");
        resultLog.append(logBuffer.toString());

        boolean skip = (errorCode > 0);

        // cancelOnError(true) reports CANCELED_ERROR. A plain cancel reports no reason.
        if ((skip && testConfig.isSkip()) || cancelled) {
            cancelOnError(skip);
        }

        return dlMainResult;
    }

    /**
     * Mirrors finishDownload for the upload collector but does not update the stored downlink
     * measurement.
     */
    private int finishUpload() {
        ThroughputCollector task = uploadTask;
        ulMainResult = task.calculateRate();
        ulAvgResult = task.getOverallRate();
        ulB50Result = task.getBest10Worst40Rate();
        ulB60Result = task.getBest10Worst30Rate();
        int bytesSent = task.getTotalBytes();
        errorCode = task.getErrorCode();
        errorMsg = task.getErrorMessage();

        if (resultRecorder != null) {
            resultRecorder.setErrorCount(ulMainResult);
            resultRecorder.setThreadIndex(bytesSent);

            appendEvent(EventBuilder.EnvironmentMode.POST);

            // Logs the byte cap in KiB. Example: 20 MB gives 20,971,520 / 1024 = 20480.
            int kBytes = getUploadLimit() / 1024;
            logBuffer.append("maxkBytes{").append(kBytes).append("}");
            logBuffer.append("url{").append(task.getBaseUrl()).append("}");

            appendIrqs(logBuffer, task.getResults());

            logBuffer.append(task.getConnLogs());
            logBuffer.append("clientResultMain{").append(ulMainResult).append("}");
            logBuffer.append("clientResultAvg{").append(ulAvgResult).append("}");
            logBuffer.append("clientResultB50{").append(ulB50Result).append("}");
            logBuffer.append("clientResultB60{").append(ulB60Result).append("}");
            task.appendTables(logBuffer);
            appendErrorInfo();
        }
        logBuffer.append("}");
        resultLog.append(logBuffer.toString());

        boolean skip = (errorCode > 0);
        if ((skip && testConfig.isSkip()) || cancelled) {
            cancelOnError(skip);
        }

        return ulMainResult;
    }

    /**
     * Completes the web block. The receive time becomes the last value of slot 0, and the load
     * time is that minus the first request timestamp, e.g. 3400 − 1000 = 2400 ms. Traffic counters
     * become deltas from the start baselines. Returns the load time, or the previous value when
     * there are no samples.
     */
    private int recordPingResult(long receiveTime) {
        webCount++;

        // Without a sample, or with an empty slot, only the POST report and error info are written
        // before the block is closed.
        if (sampleCount > 0) {
            final TransferStats stats = pingSamples[0];
            if (stats.getSize() > 0) {
                stats.getValues()[stats.getSize() - 1] = receiveTime;

                lastPing = (int) (stats.getValues()[stats.getSize() - 1] - stats.getTimestamps()[0]);
                if (resultRecorder != null) {
                    resultRecorder.setLossCount(lastPing);

                    long time = SystemStats.getCurrentTimeMillis();
                    // Each counter is replaced by its current value minus the baseline, so after
                    // this call the fields hold bytes used during the page load.
                    uidRxBytes = TrafficStatsReader.getRxBytes(appUid, time) - uidRxBytes;
                    uidTxBytes = TrafficStatsReader.getTxBytes(appUid, time) - uidTxBytes;

                    mobileRxBytes = TrafficStats.getMobileRxBytes() - mobileRxBytes;
                    mobileTxBytes = TrafficStats.getMobileTxBytes() - mobileTxBytes;
                    totalRxBytes = TrafficStats.getTotalRxBytes() - totalRxBytes;
                    totalTxBytes = TrafficStats.getTotalTxBytes() - totalTxBytes;

                    // The sample size is the received KiB, counting mobile bytes on a mobile
                    // network and all bytes otherwise.
                    if (NetworkUtil.isMobileNetwork(false)) {
                        resultRecorder.setSampleSize((int) (mobileRxBytes / 1024));
                        resultRecorder.calculateWebThroughput();
                    } else {
                        resultRecorder.setSampleSize((int) (totalRxBytes / 1024));
                        resultRecorder.calculateWebThroughput();
                    }

                    logBuffer.append("urld{");
                    logBuffer.append("c{").append(stats.getSize()).append("}");
                    for (int i = 0; i < stats.getSize(); i++) {
                        logBuffer.append("u").append(i).append("{")
                                .append(resultRecorder.getIpAddress()).append("#");
                        // Each request is logged as its offset from the step start, e.g. a
                        // timestamp of 1250 with a start of 1000 logs 250.
                        int offset = (int) (stats.getTimestamps()[i] - startTimeMs);
                        logBuffer.append(offset).append("}");
                    }
                    logBuffer.append("}");

                    logBuffer.append("stopt{").append(lastPing).append("}");
                    logBuffer.append("rxUid{").append(uidRxBytes).append("}");
                    logBuffer.append("txUid{").append(uidTxBytes).append("}");
                    logBuffer.append("rxM{").append(mobileRxBytes).append("}");
                    logBuffer.append("txM{").append(mobileTxBytes).append("}");
                    logBuffer.append("rxW{").append(totalRxBytes).append("}");
                    logBuffer.append("txW{").append(totalTxBytes).append("}");
                }
            }
        }

        appendEvent(EventBuilder.EnvironmentMode.POST);
        appendErrorInfo();

        logBuffer.append("}");
        resultLog.append(logBuffer.toString());
        return lastPing;
    }

    /**
     * Central dispatcher for all worker and collector messages. Each case updates state and fills
     * the bundle, then the listener gets the code, a progress value and the bundle. Progress
     * defaults to 100 and most cases set 0. A case that returns early skips the listener call.
     */
    @Override
    public boolean handleMessage(Message m) {

        int type = m.what;
        // A new bundle per message, so keys from one message never reach the listener with
        // another.
        final Bundle bundle = new Bundle();

        int progress = 100;

        try {
            switch (type) {
                // Cancel message: a reason is added only when arg1 is not negative, so -1 ends the
                // run without CANCEL_REASON.
                case 1:
                    progress = 0;
                    if (m.arg1 >= 0) {
                        bundle.putInt("CANCEL_REASON", m.arg1);
                    }
                    finishMeasurement();
                    break;

                // Signal level posted by notifyEvent.
                case 24:
                    progress = 0;
                    bundle.putInt("INSTANT_MEASURE", m.arg1);
                    break;

                // Router probe replies are reported to the listener as 304, the same code as a
                // ping result.
                case 98: {
                    type = 304;
                    handleIadResponse((String) m.obj);
                    final boolean skip = (responseErrorCode > 0);
                    if ((skip && testConfig.isSkip()) || cancelled) {
                        cancelOnError(skip);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                    break;
                }

                // After the UPnP answer the IAD probe is tried. If it starts, the listener is not
                // called and the flow continues with 98.
                case 99: {
                    type = 304;
                    handleUPnpResponse((String) m.obj);
                    // Message 300 has no case here, so posting it only passes code 300 with
                    // progress 100 to the listener. The same holds for 320, 602 and 708.
                    if (detectEasyBox()) {
                        return false;
                    }
                    final boolean skip = (responseErrorCode > 0);
                    if ((skip && testConfig.isSkip()) || cancelled) {
                        cancelOnError(skip);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                    break;
                }

                // Live transfer progress in the form of progress, instant value and average.
                case 101:
                case 201: {
                    progress = 0;
                    int[] values = (int[]) m.obj;
                    progress = values[0];
                    bundle.putLong("INSTANT_MEASURE", values[1]);
                    bundle.putLong("AVERAGE_MEASURE", values[2]);
                    break;
                }

                // Both codes end the download. The bundle carries the final rate and the instant
                // value sent with the message.
                case 102:
                case 103:
                    bundle.putLong("AVERAGE_MEASURE", finishDownload());
                    bundle.putLong("INSTANT_MEASURE", (Integer) m.obj);
                    break;

                case 202:
                case 203:
                    bundle.putLong("AVERAGE_MEASURE", finishUpload());
                    bundle.putLong("INSTANT_MEASURE", (Integer) m.obj);
                    break;

                // Message 301 starts the ICMP ping on this thread.
                case 301:
                    progress = 0;
                    startPingIcmp();
                    break;

                // Messages 302 and 303 start a tick every 500 ms that re-posts itself until
                // message 304 removes it.
                case 302:
                    progress = 0;
                    handler.sendEmptyMessageDelayed(303, 500L);
                    break;

                case 303:
                    progress = 0;
                    handler.sendEmptyMessageDelayed(303, 500L);
                    break;

                // Ping results are told apart by target. An answer for the ICMP URL is the ICMP
                // ping, and on Wi-Fi it leads to the gateway ping without notifying the listener.
                // Any other answer is the gateway ping, which is logged and followed by the router
                // probes.
                case 304: {
                    progress = 0;
                    handler.removeMessages(303);
                    progress = 100;

                    TestInfoBuilder response = (TestInfoBuilder) m.obj;
                    // An exception here, such as a null response, is caught below, and the
                    // listener still receives 304.
                    if (targetSet.getIcmpPingTest().getTargetUrl().equals(response.getNetworkType())) {
                        handleResponse(response);
                        if (NetworkUtil.isWifiConnected()) {
                            startPingGateway();
                            return false;
                        }
                    } else {
                        appendResponse(response);
                        // The UPnP probe is tried first. The IAD probe is tried here only if UPnP
                        // did not start.
                        if (detectFritzBox() || detectEasyBox()) {
                            return false;
                        }
                    }

                    // The error code comes from the last ICMP response. If it is above zero and
                    // skipping is enabled, or the run is cancelled, the run ends. Otherwise 300 is
                    // posted.
                    final boolean skip = (responseErrorCode > 0);
                    if ((skip && testConfig.isSkip()) || cancelled) {
                        cancelOnError(skip);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                    break;
                }

                // HTTP ping progress in the same array layout as messages 101 and 201.
                case 311: {
                    progress = 0;
                    int[] values = (int[]) m.obj;
                    progress = values[0];
                    bundle.putLong("INSTANT_MEASURE", values[1]);
                    bundle.putLong("AVERAGE_MEASURE", values[2]);
                    break;
                }

                // HTTP ping finished. An exception from handleReport leaves INSTANT_MEASURE unset,
                // but the listener is still called.
                case 312:
                    try {
                        bundle.putLong("INSTANT_MEASURE", handleReport(measurementBatch));
                    } catch (Exception e) {
                        // a failed ping report is not logged
                    }
                    break;

                // Web request timestamps. The first one creates slot 0 with room for 10, and each
                // timestamp is stored without notifying the listener. Once 10 are stored, later
                // ones are not stored and reach the listener with progress 50.
                case 402: {
                    progress = 50;
                    TransferStats stats;
                    if (sampleCount == 0) {
                        stats = new TransferStats(10);
                        pingSamples[sampleCount] = stats;
                        sampleCount++;
                    } else {
                        stats = pingSamples[0];
                    }

                    if (stats.getSize() >= 0 && stats.getSize() < stats.getTimestamps().length) {
                        stats.getTimestamps()[stats.getSize()] = (Long) m.obj;
                        stats.setSize(stats.getSize() + 1);
                        return false;
                    }
                    break;
                }

                // Web page finished. Only the first arrival is recorded. Later ones return without
                // notifying.
                case 403:
                    if (webCount != 0) {
                        return false;
                    }
                    bundle.putLong("INSTANT_MEASURE", recordPingResult((Long) m.obj));
                    break;

                // Error messages store the message code itself as the error code, together with
                // the text carried in the message.
                case 501:
                case 502:
                case 503:
                case 505:
                case 506:
                case 507:
                case 509:
                    progress = 0;
                    errorCode = m.what;
                    errorMsg = (String) m.obj;
                    break;

                // Message 600 requests feedback, the same as step 10.
                case 600:
                    progress = 0;
                    requestLocation();
                    break;

                // Feedback answer from requestLocation or its callbacks, which leads to 602.
                case 601:
                    progress = 0;
                    handleJsonResponse((JSONObject) m.obj);
                    break;

                // Video measurements carried as Long values.
                case 700:
                case 718:
                case 719:
                case 720:
                case 724:
                    progress = 0;
                    bundle.putLong("INSTANT_MEASURE", (Long) m.obj);
                    break;

                // A failed playback start is logged and turned into message 725, which ends the
                // video stage.
                case 706:
                    progress = 0;
                    try {
                        startVideoPlayback(m.obj != null ? (StreamInfo) m.obj : null);
                    } catch (Exception e) {
                        Monitor.logError(e);
                        handler.sendEmptyMessage(725);
                    }
                    break;

                // Video end codes. Each one records POST data and copies the video metrics into
                // the result.
                case 709:
                case 722:
                case 723:
                case 725:
                    progress = 0;
                    notifyStage(type);
                    break;

                // Video measurements carried as Integer values.
                case 716:
                case 717:
                case 721:
                    progress = 0;
                    bundle.putLong("INSTANT_MEASURE", ((Integer) m.obj).intValue());
                    break;

                // Starts the run only when the settings ask for a start message. Otherwise step 9
                // starts it directly.
                case 1000:
                    progress = 0;
                    if (testConfig.isStart()) {
                        runPreCheck();
                    }
                    break;

                case 1002:
                    progress = 0;
                    bundle.putInt("skippedReason", (Integer) m.obj);
                    break;

                // Replaces the server set with the servers delivered by the configuration task.
                case 2001:
                    progress = 0;
                    if (targetSet != null && m.getData() != null) {
                        targetSet.loadFromBundle(m.getData());
                    }
                    break;

                default:
                    progress = 0;
                    break;
            }
        } catch (Exception e) {
            // Any exception in a case is logged and the listener is still notified with the values
            // gathered so far.
            Monitor.logError(e);
        }

        // The snapshot taken here is the one called inside the lock, so clearing the listener
        // between the snapshot and the call does not affect this call.
        ResultBundleListener current = listener;
        if (current != null) {
            synchronized (current) {
                current.onResultBundle(type, progress, bundle);
            }
        }

        return false;
    }

    /**
     * Queues a cancel without a reason, which runs finishMeasurement on the handler thread.
     */
    public void cancel() {
        sendCancelMessage(-1);
    }

    /**
     * A server-side error sends CANCELED_ERROR and marks the run cancelled. Otherwise the cancel
     * carries no reason and the flag stays unchanged.
     */
    private void cancelOnError(boolean byServer) {
        sendCancelMessage(byServer ? SpeedTestListener.CancelReason.CANCELED_ERROR.toInteger() : -1);
        // The flag is set after the message is queued, which is before the handler processes it.
        if (byServer) {
            cancelled = true;
        }
    }

    public void cancelWithReason(SpeedTestListener.CancelReason reason) {
        sendCancelMessage(reason.toInteger());
    }

    /**
     * All cancel paths go through message 1, so the run always ends on the handler thread.
     */
    private void sendCancelMessage(int reason) {
        Message m = new Message();
        m.what = 1;
        m.arg1 = reason;
        if (handler != null) {
            handler.sendMessage(m);
        }
    }

    public int getUlMainResult() {
        return ulMainResult;
    }

    public int getUlAvgResult() {
        return ulAvgResult;
    }

    public int getUlB50Result() {
        return ulB50Result;
    }

    public int getDlMainResult() {
        return dlMainResult;
    }

    public int getDlAvgResult() {
        return dlAvgResult;
    }

    public int getDlB50Result() {
        return dlB50Result;
    }

    public int getMinDelay() {
        return minDelay;
    }

    public int getAvgDelay() {
        return avgDelay;
    }

    public int getPingAvgRtt() {
        return pingAvgRtt;
    }

    public int getTrimmedAvgDelay() {
        return trimmedAvgDelay;
    }

    public int getPingMean() {
        return pingMean;
    }

    public int getPingDelay() {
        return pingDelay;
    }

    public int getLastPing() {
        return lastPing;
    }

    public long getMeasureTime() {
        return measureTimeMs;
    }

    private int dlSpeed;
    private int ulSpeed;

    /**
     * Creates the result on first use with the current time and the trigger type. Later calls
     * return the same object until a skip clears it.
     */
    public TestState getOrCreateResult() {
        if (resultRecorder == null) {
            resultRecorder = new TestState(SystemStats.getCurrentTimeMillis(), testConfig.getType());
        }
        return resultRecorder;
    }

    /**
     * Tells whether a step limited by the given throughput threshold should run.
     */
    private boolean isTimedOut(long limit) {
        // A limit of 0 or below turns the gate off.
        if (limit <= 0) {
            return true;
        }

        final long lastRate = configStore.getLastMeasuredDownlinkSpeed();
        final long lastRun = configStore.getLastMeasuredDownlinkSpeedTs();
        // an old or future-dated last download always lets the step run
        if (Math.abs(SystemStats.getCurrentTimeMillis() - lastRun) > 7200000L) {
            return true;
        }

        // Otherwise the step runs only when the last download rate exceeds the limit. Example:
        // with a limit of 5000, a rate of 8000 measured 30 minutes ago passes and 3000 does not.
        // With a measurement over 7,200,000 ms (two hours) away, the step always runs.
        return lastRate > limit;
    }

    /**
     * Message 708 goes out before the task starts, so the listener sees the video stage begin.
     */
    private void startMonitor() {
        handler.sendEmptyMessage(708);
        monitorTask = new VideoTestTask(testConfig, handler, mediaPlayer);
        monitorTask.start();
    }

    /**
     * Records the PRE environment on the task before playback starts. If startPlayback returns
     * false, message 723 ends the stage.
     */
    private void startVideoPlayback(StreamInfo info) {
        if (monitorTask != null) {
            monitorTask.setStartInfo(buildEventData(EventBuilder.EnvironmentMode.PRE));
            notifyEvent(EventBuilder.EnvironmentMode.PRE);
            if (!monitorTask.startPlayback(info, appContext)) {
                handler.sendEmptyMessage(723);
            }
        }
    }

    /**
     * Closes the video stage with the given code. The task's JSON goes into resultLog and its
     * metrics go into the result, and any exception is only logged.
     */
    private void notifyStage(int stage) {
        try {
            if (monitorTask != null) {
                monitorTask.endVideo(stage);
                monitorTask.setEndInfo(buildEventData(EventBuilder.EnvironmentMode.POST));
                notifyEvent(EventBuilder.EnvironmentMode.POST);
                // The step time is reset when the video stage ends.
                startTimeMs = SystemStats.getCurrentTimeMillis();
                appendOutput(resultLog, monitorTask);
                fillResultFields(monitorTask, resultRecorder);
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Serializes the video task's results as JSON into the run log.
     */
    private void appendOutput(StringBuilder builder, VideoTestTask task) {
        JsonBuilder json = new JsonBuilder();
        task.writeTo(json);
        builder.append(json.toString());
    }

    /**
     * Copies stream details and playback metrics into the result. Resolution is written as width
     * "x" height, e.g. 1920x1080, and the title only when it is not empty.
     */
    private void fillResultFields(VideoTestTask task, TestState result) {
        StreamInfo info = task.getStream();
        if (info != null) {
            if (info instanceof VideoStream) {
                result.setProviderName(((VideoStream) info).getQuality());
            }
            if (info.getFormat() != null) {
                result.setCountry(info.getFormat().getWidth() + "x" + info.getFormat().getHeight());
            }
            if (info.getTitle().length() > 0) {
                result.setServer(info.getTitle());
            }
        }

        result.setLatency((long) task.getLoadTime());
        result.setSampleRate(task.getStallCount());
        result.setBytesReceived(task.getStallTime());
        result.setBytesSent(task.getPlayTime());
        result.setStartTimestamp((long) task.getAverageThroughput());
        result.setEndTimestamp(task.getTotalBytes());
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cellInfo, int flags) {
    }

    /**
     * Adds an "irqs" array of error events to the block, and nothing when the list is empty.
     */
    private void appendIrqs(StringBuilder builder, List<ErrorEvent> events) {
        if (!events.isEmpty()) {
            JsonBuilder json = new JsonBuilder();

            json.putWritableArray("irqs", "irq", events);

            builder.append(json.toString());
        }
    }

    /**
     * Returns the extra speed test settings from the monitor configuration, or new default
     * settings when the monitor, configuration or settings are missing, or when reading them
     * throws.
     */
    public static SpeedTestSettings getInstance() {
        SpeedTestSettings config = null;
        if (Monitor.getInstance() != null
                && Monitor.getConfiguration() != null
                && Monitor.getConfiguration().getExtraConfig() != null) {
            try {
                config = Monitor.getConfiguration().getExtraConfig();
            } catch (Exception e) {
                Monitor.logError(e);
                config = null;
            }
        }
        return (config == null) ? new SpeedTestSettings() : config;
    }
}
