/*
 * Watches network changes and, when enough time has passed since the last accepted change, runs a
 * connection-setup test and reports its result. onNetworkChanged sets the flags, preState and
 * timing fields and queues a PRE event. It then either calls startConnectionTest, which starts a
 * ConnectionTestTask thread, or calls stopConnectionTest at once with an empty SpeedtestResult.
 * The task comes back through sendResult into stopConnectionTest. That method queues a POST event,
 * sets postState, writes a "conn{...}" metadata string under the "ConnSetups" tag and saves a
 * ConnectTestRecord. The fields carry state between the two halves, so preState, the flags and
 * eventLog must be set by onNetworkChanged before the stop half reads them.
 */
package com.tm.monitoring.connection;

import android.location.Location;

import com.tm.radio.NetworkConfig;
import com.tm.consent.DataCodec;
import com.tm.consent.FeatureChecks;
import com.tm.consent.Logger;
import com.tm.consent.MeasurementStore;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.message.JsonBuilder;
import com.tm.listeners.CellListener;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.qos.ServiceStateInfo;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.speedtest.result.SpeedtestResult;
import com.tm.system.api.TelephonySource;
import com.tm.task.TaskManager;
import com.tm.tasks.config.ConnTestTaskConfig;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionSetupMonitor implements CellListener, TaggedMessage {

    private final Monitor monitor;
    private final String identifier;
    private CellSignalInfo activeSignal = null;
    private long baseTime;
    private long lastDuration;
    private long baseTimestamp;
    private long elapsedDelta;
    private int passiveFlag;
    private String tag = null;
    private int mobileTestFlag;
    private int wifiTestFlag;
    private boolean dataMode = false;
    private int postState;
    private int preState;
    private int roamingState;

    // event time, serialized event
    private TreeMap<Long, String> eventLog = new TreeMap<>();

    /**
     * Initialized the connection tests
     *
     * @param monitor A reference to the monitor object
     */
    public ConnectionSetupMonitor(Monitor monitor) {
        this.monitor = monitor;
        // Starting half the default interval (30 minutes) in the past means the first change needs
        // only about 30 more minutes to pass the default threshold. For example, if
        // elapsedRealtime is 10,000,000 here, baseTime becomes 8,200,000. A change with when =
        // 11,800,000 then gives a duration of 3,600,000, which is not below the default delay.
        this.baseTime = SystemStats.getElapsedRealtime() - getDefaultInterval() / 2;
        this.baseTimestamp = SystemStats.getUptimeMillis() - getDefaultInterval() / 2;
        // Returned by getVersion; it combines the constant 11 with the configured test URL.
        this.identifier = "v{" + CURRENT_SOLUTION + "}url{" + getServerUrl() + "}";
        this.monitor.addMessage(this);
    }

    /**
     * Starts the connection test. A thread is instantiated which connects to an URL and measures the
     * setup time of the connection.
     */
    public void startConnectionTest(long startTime) {

        // While the test runs, onSignalStrengthChanged is not called and activeSignal stays null.
        // stopConnectionTest registers again only after it has queued the POST event, so on this
        // path that event and the record's signal level see no signal.
        monitor.getListenerRegistry().unregister(this);

        activeSignal = null;

        // The flags go in as (wifiTestFlag, mobileTestFlag), the same order used in appendTaskInfo
        // and getTaskDelay. A matching task with GPS location enabled asks for refresh mode 3;
        // otherwise the permission module's mode is used if it has one.
        if (hasValidTask(SystemStats.getCurrentTimeMillis(), wifiTestFlag, mobileTestFlag))
            monitor.scheduleRefresh(3);
        else if (Monitor.getPermissionModule().hasConnTestMode())
            monitor.scheduleRefresh(Monitor.getPermissionModule().getConnTestMode());

        // The task calls sendResult with the same startTime when it finishes, which leads back
        // into stopConnectionTest.
        final ConnectionTestTask task = new ConnectionTestTask(this, getServerUrl(),startTime);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Stops the connection test. The final setup time will be recorded.
     */
    public void stopConnectionTest(long startTime, SpeedtestResult result) {

        // Any exception is logged and ends the remaining steps. For example, if reportConnection
        // throws, appendLocation never saves the record.
        try {
            Logger.logInfo("RO.ConnSetups", "Stop connection test");

            // This is queued before reportConnection drains eventLog, so the report can carry both
            // the PRE and POST events.
            recordEvent(EventBuilder.EnvironmentMode.POST, startTime);

            // postState must be set here, before reportConnection and appendLocation read it.
            updateDirection();

            monitor.getListenerRegistry().register(this);

            reportConnection(result, startTime);
            appendLocation(result, startTime);
        } catch (final Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * The append order below fixes the layout of the stored string: id, atpre/atpost, queued
     * events, battery, QoS report, ross, dp/tg/tt, tsk, dm/ldm.
     */
    private void reportConnection(SpeedtestResult result, long time) {

        StringBuilder str = new StringBuilder();
        str.append("conn{");
        str.append(result.getId());

        appendPrePost(str);
        appendQueuedEvents(str);
        appendSystemInfo(str);
        appendDeviceInfo(str);
        appendCellInfo(str);
        appendDataPlan(str);
        appendTaskInfo(str, time);
        appendDataMode(str);

        str.append("}");

        monitor.storeMetadata(getTag(), str.toString());
    }

    private void appendDataPlan(StringBuilder str) {

        str.append("dp{");
        // Writes dp{1} when the device state tracker reports on, and dp{0} otherwise.
        str.append(monitor.getDeviceStateTracker().isOn() ? "1" : "0");
        str.append("}");

        // tag is set on every onNetworkChanged call, including calls that return early. It holds
        // the tag from the most recent call.
        if (tag != null) {
            str.append("tg{");
            str.append(tag);
            str.append("}");
        }

        // Elapsed wall time since the last test, then the change in uptime over the same
        // span.
        str.append("tt{");
        // Both values change only when onNetworkChanged passes its interval check, so they
        // describe the gap before the test being reported.
        str.append(lastDuration);
        str.append("|");
        str.append(elapsedDelta);
        str.append("}");
    }

    private void appendCellInfo(StringBuilder str) {
        final ServiceStateInfo ssi = monitor.getServiceStateInfo();
        // Omitted when there is no service state or its state is 0. The same state value becomes
        // roamingState in onNetworkChanged.
        if (ssi != null && ssi.getState() != 0) {
            final JsonBuilder json = new JsonBuilder();
            ssi.writeTo(json);
            str.append("ross{");
            str.append(json.toString());
            str.append("}");
        }
    }

    private void appendSystemInfo(StringBuilder str) {
        str.append(monitor.getBatteryStatus().toLogString());
    }

    private void appendDeviceInfo(StringBuilder str) {

        str.append(Monitor.getInstance().getQosTracker().buildReport());

    }

    /**
     * Later checks override earlier ones. Wi-Fi sets 0, a mobile network sets 1, and roamingState
     * 1 sets -1. With both Wi-Fi and mobile up the result is 1. roamingState is the value captured
     * at network-change time, not read again here.
     */
    private void updateDirection() {

        final boolean wifi = NetworkUtil.isWifiConnected();
        final boolean cell = NetworkUtil.isMobileNetwork(true);

        // unknown
        this.postState = 2;

        if (wifi)
            this.postState = 0;

        if (cell)
            this.postState = 1;

        if (this.roamingState == 1)
            this.postState = -1;

    }

    private void appendDataMode(StringBuilder str) {

        str.append("dm{");
        str.append(this.dataMode ? "1" : "0");
        str.append("}");

        // ldm reflects the API-24 feature check at report time, while dm is the API-23 value
        // captured in onNetworkChanged.
        final boolean limitedBackgroundState = FeatureChecks.isApi24FeatureOn();
        str.append("ldm{");
        str.append(limitedBackgroundState ? "1" : "0");
        str.append("}");
    }

    private void appendTaskInfo(StringBuilder str, long time) {
        // Uses the network-change startTime, not the current time, to find the task. Example
        // output: tsk{id#900000#3600000#1}, where the third field is always the one-hour default.
        final ConnTestTaskConfig task = findTask(time, wifiTestFlag, mobileTestFlag);
        if (task != null) {
            str.append("tsk{");
            str.append(task.getIdentifier());
            str.append("#");
            str.append(task.getConnTestInterval());
            str.append("#");
            str.append(getDefaultInterval());
            str.append("#");
            str.append(task.isConnTestGpsLocationEnabled() ? 1 : 0);
            str.append("}");
        }
    }

    private void appendLocation(SpeedtestResult result, long time) {

        // get cell info
        CellLocationInfo cellInfo = null;
        final TelephonySource tapi = ServiceRegistry.getTelephonyApi();
        // Cell info is read only when the permission module allows cell data; otherwise operator
        // is "" and cellCount is 0.
        if (Monitor.getPermissionModule().isCellData())
            cellInfo = Monitor.getCellInfoFor(tapi);

        // get locaiton info
        final Location last = Monitor.getLastLocation();
        long packedLocation = 0;
        int accuracy = -1;
        String locationProvider = "";
        if (last != null) {
            final long currentTimeStamp = SystemStats.getCurrentTimeMillis();
            final long locationTimeStamp = last.getTime();
            // A fix is used only if it is under 2 × 60,000 = 120,000 ms old. An older fix or no
            // fix leaves packedLocation 0, accuracy -1 and provider "".
            if (currentTimeStamp - locationTimeStamp < (MAX_DIFF_LAST_LOCATION_QUALITY_TEST * 60000L)) {
                final double latitude = last.getLatitude();
                final double longitude = last.getLongitude();
                final float locationAccuracy = last.getAccuracy();

                packedLocation = DataCodec.packLatLon(latitude, longitude);

                // Accuracy is kept only when the fix reports a positive value. The cast truncates,
                // so 12.9 becomes 12.
                if (last.hasAccuracy() && locationAccuracy > 0) {
                    accuracy = (int) locationAccuracy;
                }

                // ex gps
                locationProvider = last.getProvider();
            }
        }

        // assemble record
        int signalLevel = -1;
        // -1 means no DATA-type signal was captured since activeSignal was last cleared.
        if (this.activeSignal != null)
            signalLevel = this.activeSignal.getSignalLevel();

        ConnectTestRecord record = new ConnectTestRecord();
        record.time = time;
        record.cellInfo = cellInfo;
        record.operator = ((cellInfo != null) ? cellInfo.getOperator().getOperatorName() : "");
        record.cellCount = (cellInfo == null) ? 0 : cellInfo.getCellCount();
        record.signalLevel = signalLevel;
        record.packedLatLon = packedLocation;
        record.accuracy = accuracy;
        record.provider = locationProvider;

        record.duration = result.getDuration();
        record.bytes = result.getBytes();
        record.rtt = result.getRtt();
        record.responseCode = result.getStatusCode();
        record.errorCode = result.getErrorCode();

        // direction
        record.preState = preState;
        // preState also decides networkType below. A value of 0 forces the WIFI class; any other
        // value reads the current network type at save time.
        record.postState = postState;
        record.ratType = result.getRatType();
        record.serverName = result.getServerName();
        record.serverAddress = result.getServerAddress();

        // get last network state
        record.networkType = (preState == 0)
                ? NetworkConfig.NetworkClass.WIFI.getValue()
                : NetworkUtil.getCurrentNetworkType().getCode();

        MeasurementStore adb = Monitor.getMeasurementStore();
        // Without a store the record is dropped. After saving, deleteConnectTestsBefore(60) prunes
        // older tests, with the meaning of 60 set by the store.
        if (adb != null) {
            adb.saveConnectTest(record);

            adb.deleteConnectTestsBefore(60);
        }
    }

    private void appendPrePost(StringBuilder str) {

        str.append("atpre{");
        str.append(preState);
        str.append("}");

        str.append("atpost{");
        str.append(postState);
        str.append("}");
    }

    private void appendQueuedEvents(StringBuilder str) {
        if (eventLog != null) {
            long lastEventId = 0;
            for (Map.Entry<Long, String> eventItem : eventLog.entrySet()) {
                // An event is kept only if its key is more than 1000 ms after the last kept key.
                // With keys 10,000, 10,500 and 11,200, the first and third are kept (11,200 −
                // 10,000 = 1,200) and 10,500 is skipped. TreeMap iteration makes this run in
                // ascending time order.
                if (eventItem.getKey() - lastEventId > 1000) {
                    lastEventId = eventItem.getKey();
                    str.append(eventItem.getValue());
                }
            }
            // Clearing means each report carries only the events queued since the previous report.
            eventLog.clear();
        }
    }

    @Override
    public void onSignalStrengthChanged(CellSignalInfo activeSignalCell, int pci) {
        try {
            // Non-DATA signals are ignored, and errors are logged so they do not propagate into
            // the listener registry.
            if (activeSignalCell.hasType(CellEvent.CellEventType.DATA)) {
                this.activeSignal = activeSignalCell;
            }
        } catch (final Exception e) {
            Monitor.logError(e);
        }
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cellInfo, int pci) {
        // do nothing
    }

    @Override
    public String getVersion() {
        return this.identifier;
    }

    @Override
    public TaggedMessage.Dumpable getDumpable() {
        return null;
    }

    @Override
    public String getTag() {
        // The same tag is used as the metadata key in reportConnection.
        return "ConnSetups";
    }

    /**
     * Is called on every network change. If a connection test should be
     * performed, this method will start the test, otherwise it will just queue
     * the event.
     */
    public synchronized void onNetworkChanged(long when, String tag) {
        // synchronized serialises calls. On the paths that call stopConnectionTest directly, the
        // whole report is built while the lock is held.
        this.tag = tag;

        // Compared with the test delay below. For example, with no task interval a change 40
        // minutes after baseTime returns early.
        final long duration = when - this.baseTime;

        final long startTime = SystemStats.getCurrentTimeMillis();

        // mobileTestFlag is 1 when Wi-Fi is connected and wifiTestFlag is 1 on a mobile network.
        // Every later branch and findTask call depends on this pairing.
        this.mobileTestFlag = NetworkUtil.isWifiConnected() ? 1 : 0;
        this.wifiTestFlag = NetworkUtil.isMobileNetwork(true) ? 1 : 0;
        this.passiveFlag = NetworkUtil.isSimRoaming() ? 1 : 0;

        final boolean wasDataMode = this.dataMode;
        this.dataMode = FeatureChecks.isApi23FeatureOn();

        // On SDK 24 or higher, a switch of the API-23 feature from on to off skips the interval
        // check below.
        final boolean isDataModeChanged = (ServiceRegistry.getSdkVersion() >= 24) && wasDataMode && !this.dataMode;

        // An early return leaves baseTime unchanged, so elapsed time keeps adding up across
        // ignored changes.
        if (!isDataModeChanged && duration < getTaskDelay(this, startTime, wifiTestFlag, mobileTestFlag))
            return;

        this.baseTime = when;

        this.lastDuration = duration;

        long newBaseTimestamp = SystemStats.getUptimeMillis();
        this.elapsedDelta = newBaseTimestamp - this.baseTimestamp;
        this.baseTimestamp = newBaseTimestamp;

        //Is roaming
        final ServiceStateInfo ssi = monitor.getServiceStateInfo();
        // Defaults to 0 when no service state is available, which also counts as not roaming
        // below.
        this.roamingState = 0;
        if (ssi != null)
            this.roamingState = ssi.getState();

        // unknown
        this.preState = 2;

        // Stays true when neither network is up. With both up, both permissions are needed. If it
        // ends false, nothing is recorded, but the timing base has already been reset above.
        boolean forceTestFlag = true;
        if (this.mobileTestFlag > 0) {
            forceTestFlag = isWifiTestEnabled();
            this.preState = 0;
        }

        if (this.wifiTestFlag > 0) {
            forceTestFlag &= isMobileTestEnabled();
            this.preState = 1;
        }

        if (this.roamingState == 1)
            this.preState = -1;

        boolean passiveTest = true;
        // The roaming permission is checked only off Wi-Fi with a roaming SIM.
        if ((this.mobileTestFlag == 0) && (this.passiveFlag > 0))
            passiveTest = isPassiveTestEnabled();


        if (forceTestFlag) {
            recordEvent(EventBuilder.EnvironmentMode.PRE, startTime);

            // A real test runs only on Wi-Fi, or on a mobile network with roamingState 0. Every
            // other case stores an empty result right away.
            if (((this.wifiTestFlag > 0) && (this.roamingState == 0))
                    || (this.mobileTestFlag > 0)) {
                // In data mode, or when the roaming test is not allowed, the report is produced
                // synchronously on this thread with an empty result.
                if (!this.dataMode && passiveTest) {
                    startConnectionTest(startTime);
                } else {
                    //don't need to wait for the callback so just lift another method
                    //store result manually
                    SpeedtestResult speedtestResult = new SpeedtestResult();
                    stopConnectionTest(startTime, speedtestResult);
                }
            } else {
                SpeedtestResult speedtestResult = new SpeedtestResult();
                stopConnectionTest(startTime, speedtestResult);
            }
        }
    }

    private void recordEvent(EventBuilder.EnvironmentMode mode, long time) {
        String event = EventBuilder.buildReport(mode, time, this.activeSignal).toString();
        // The key comes from the current time when called, not the time argument, so this key
        // decides the order and spacing in appendQueuedEvents.
        this.eventLog.put(SystemStats.getCurrentTimeMillis(), "" + event);
    }

    // The task for the first flag takes precedence over the one for the second flag
    private static ConnTestTaskConfig findTask(long time, int isMobileTest, int isWifiTest) {
        // The second flag selects the current task at time, and the first selects the next task
        // and returns early. If the next task is not a ConnTestTaskConfig the result is null even
        // when a current one exists. Both flags 0 also gives null.
        final TaskManager tm = Monitor.getInstance().getTaskManager();
        final ConnTestTaskConfig currentTask = (isWifiTest > 0 && tm.getCurrentTaskAt(time) instanceof ConnTestTaskConfig)
                ? (ConnTestTaskConfig) tm.getCurrentTaskAt(time) : null;
        if (isMobileTest > 0) {
            return tm.getNextTaskAt(time) instanceof ConnTestTaskConfig
                    ? (ConnTestTaskConfig) tm.getNextTaskAt(time) : null;
        }
        return currentTask;

    }

    private static long getTaskDelay(ConnectionSetupMonitor connectionSetupMonitor,
                                     long time, int isMobileTest, int isWifiTest) {
        final long defaultDelay = connectionSetupMonitor.getDefaultInterval();
        final ConnTestTaskConfig task = findTask(time, isMobileTest, isWifiTest);
        // Returns the task's interval when it defines one, otherwise 3,600,000 ms.
        return (task == null || !task.hasConnTestInterval()) ? defaultDelay
                : task.getConnTestInterval();
    }

    private static boolean hasValidTask(long time, int isMobileTest, int isWifiTest) {
        final ConnTestTaskConfig task = findTask(time, isMobileTest, isWifiTest);
        // true only for a matching task with GPS location enabled.
        return ((task != null) && (task.isConnTestGpsLocationEnabled()));

    }

    private boolean isMobileTestEnabled() {
        return Monitor.getPermissionModule().isConnTestMobile();
    }

    private boolean isWifiTestEnabled() {
        return Monitor.getPermissionModule().isConnTestWifi();
    }

    private boolean isPassiveTestEnabled() {
        return Monitor.getPermissionModule().isConnTestRoam();
    }

    private String getServerUrl() {
        return Monitor.getConfiguration().getConnTestUrl();
    }


    /**
     * Called by ConnectionTestTask on the event scheduler thread, not the thread that started the
     * test.
     */
    void sendResult(long startTime, SpeedtestResult result) {

        stopConnectionTest(startTime,result);
    }


    // LOCAL CONSTANTS

    private final static int CURRENT_SOLUTION = 11;

    /**
     * Minutes; appendLocation multiplies this by 60,000.
     */
    private final static long MAX_DIFF_LAST_LOCATION_QUALITY_TEST = 2L;

    private int getDefaultInterval() {
        // 60 × 60 × 1000 = 3,600,000 ms.
        return 60 * 60 * 1000;
    }
}
