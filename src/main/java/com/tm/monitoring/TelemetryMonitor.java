package com.tm.monitoring;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.SparseArray;

import com.tm.async.Schedulers;
import com.tm.autotest.AutoTestManager;
import com.tm.bgtraffic.HourlyTrafficTracker;
import com.tm.bgtraffic.SpeedMonitor;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.consent.MeasurementStore;
import com.tm.consent.StoredFiles;
import com.tm.consent.Task;
import com.tm.diagnostics.UploadConfig;
import com.tm.ims.ServiceRegistry;
import com.tm.listeners.CellListener;
import com.tm.listeners.ListenerRegistry;
import com.tm.listeners.ScanListener;
import com.tm.listeners.WifiListener;
import com.tm.location.LocationTracker;
import com.tm.location.SensorTracker;
import com.tm.monitoring.battery.ActivityMonitor;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.monitoring.calllog.CallTracker;
import com.tm.monitoring.connection.ConnectionSetupMonitor;
import com.tm.monitoring.usage.UsageCollector;
import com.tm.network.DataSaverStatus;
import com.tm.network.ConnectionHistory;
import com.tm.network.MemoryUsageSampler;
import com.tm.network.NetworkEventRecorder;
import com.tm.network.NetworkCallbackRecorder;
import com.tm.network.NetworkInterfaceStats;
import com.tm.network.UidTrafficTracker;
import com.tm.qos.QosTracker;
import com.tm.qos.ServiceStateInfo;
import com.tm.qos.ServiceStateListener;
import com.tm.quota.PlanTracker;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.servicestate.ServiceStateTrace;
import com.tm.signal.SignalHistogramRecorder;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.sim.DualSimMonitor;
import com.tm.tasklog.ReportExtras;
import com.tm.traffic.usage.UsageTracker;
import com.tm.traffic.usage.UsageTrackerFactory;
import com.tm.wifi.WifiCollector;
import com.tm.wifi.WifiCollectorFactory;
import com.tm.apps.AppInfos.PackageEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Owns the measurement parts while the monitor is started. Monitor builds it on the event
 * scheduler when it enters STARTING and drops it on INACTIVE; the parts are created in the
 * constructor, and registerListeners hooks the ones that only listen into the listener registry.
 */
public class TelemetryMonitor implements CellListener {

    /**
     * Handler of the event thread the component was built on.
     */
    final Handler handler;

    private final Monitor monitor;
    private final long creationTime;

    private final ServiceStateTracker serviceStateTracker;
    private final DisplayInfoTracker displayInfoTracker;
    private final QosTracker qosTracker;
    private final ActivityMonitor activityMonitor;
    private final DualSimMonitor dualSimMonitor;
    private final MemoryUsageSampler memoryUsageSampler;
    private final QosReporter qosReporter;
    private final AutoTestManager autoTestManager;
    private final UsageTracker usageTracker;
    private final WifiCollector wifiCollector;
    private final LocationTracker locationTracker;
    private final UsageCollector usageCollector;
    private final SpeedMonitor speedMonitor;
    private final UidTrafficTracker uidTrafficTracker;
    private final CallTracker callTracker;
    private final ConnectionSetupMonitor connectionSetupMonitor;
    private final MonitorChecker monitorChecker;
    private final SensorTracker sensorTracker;
    private final NetworkEventRecorder networkEventRecorder;
    private final ConnectionHistory connectionHistory;
    private final HourlyTrafficTracker hourlyTrafficTracker;
    private final PlanTracker planTracker;
    private final ServiceStateTrace serviceStateTrace;
    private final ServiceStateListener serviceStateListener;
    private final SignalHistogramRecorder signalHistogramRecorder;
    private final NetworkCallbackRecorder networkCallbackRecorder;

    private CellSignalInfo cellSignalInfo = CellSignalInfo.fromDefault();

    /**
     * Runs after Monitor.initialize, so the store, the profile stats and the listener registry
     * exist. The usage tracker comes before the Wi-Fi collector, which takes it as its traffic
     * source.
     */
    TelemetryMonitor(final Monitor monitor) {
        this.monitor = monitor;
        this.creationTime = SystemStats.getElapsedRealtime();
        this.handler = Schedulers.getEventScheduler().getHandler();

        final MeasurementStore store = Monitor.getMeasurementStore();

        this.serviceStateTracker = new ServiceStateTracker();
        this.displayInfoTracker = new DisplayInfoTracker();
        this.qosTracker = new QosTracker();
        if (store != null) {
            this.qosTracker.restoreFromDatabase(store);
        }
        this.activityMonitor = new ActivityMonitor();
        this.dualSimMonitor = new DualSimMonitor(monitor.getListenerRegistry());
        this.memoryUsageSampler = new MemoryUsageSampler();
        this.qosReporter = new QosReporter();
        this.autoTestManager = new AutoTestManager();
        this.usageTracker = UsageTrackerFactory.create();
        this.wifiCollector = WifiCollectorFactory.createWifiCollector(usageTracker);
        this.locationTracker = new LocationTracker(wifiCollector, monitor);
        this.usageCollector = new UsageCollector(store);
        this.speedMonitor = new SpeedMonitor(monitor);
        this.uidTrafficTracker = new UidTrafficTracker();
        this.callTracker = new CallTracker(monitor, ServiceRegistry.getTelephonyApi(), this, wifiCollector);
        this.connectionSetupMonitor = new ConnectionSetupMonitor(monitor);
        this.monitorChecker = new MonitorChecker(monitor, this);
        this.sensorTracker = new SensorTracker();
        this.networkEventRecorder = new NetworkEventRecorder(sensorTracker, monitor);
        this.connectionHistory = Monitor.getPermissionModule().isRaTrace() ? new ConnectionHistory() : null;
        this.hourlyTrafficTracker = new HourlyTrafficTracker();
        this.planTracker = new PlanTracker();
        this.planTracker.reload();
        // They register themselves: the data saver status as a listener, the interface stats as
        // a message.
        new DataSaverStatus();
        new NetworkInterfaceStats();
        // These register themselves (listeners, addMessage) when built; instance builds a new trace.
        this.serviceStateTrace = ServiceStateTrace.getInstance();
        this.serviceStateListener = new ServiceStateListener(monitor);
        this.signalHistogramRecorder = new SignalHistogramRecorder();
        this.networkCallbackRecorder = new NetworkCallbackRecorder();
    }

    /**
     * Registers the parts that only listen, this component for the signal of the data
     * subscription, and starts the usage tracker and the stored automatic tests.
     */
    void registerListeners() {
        final ListenerRegistry registry = monitor.getListenerRegistry();
        registry.register(this);
        registry.register(serviceStateTracker);
        registry.register(displayInfoTracker);
        registry.register(connectionSetupMonitor);
        networkCallbackRecorder.register();
        // The RAT trace books the time to the last state, and the connection setup test runs when
        // due, on each data connection or Wi-Fi network change.
        registry.register((ScanListener) (state, networkType, subId) -> onNetworkChanged());
        registry.register(new WifiListener() {
            @Override
            public void onWifiNetworkChanged(NetworkInfo networkInfo) {
                onNetworkChanged();
            }

            @Override
            public void onWifiRssiChanged(int i) {
            }

            @Override
            public void onWifiScanResults(List<ScanResult> list) {
            }

            @Override
            public void onWifiStateChanged(int i) {
            }
        });

        usageTracker.setListener(Monitor.getMeasurementStore());
        usageTracker.start();
        autoTestManager.start();
    }

    private void onNetworkChanged() {
        if (connectionHistory != null) {
            connectionHistory.updateState(ServiceRegistry.getConnectivityApi().isConnected());
        }
        connectionSetupMonitor.onNetworkChanged(SystemStats.getElapsedRealtime(), NetworkUtil.getCurrentNetworkType().getName());
    }

    void checkForAppUpdate() {
        UpdateChecker.handleChange();
    }

    /**
     * Called when the monitor leaves ACTIVE: stops what the component started and removes its
     * pending work from the event thread.
     */
    void stop() {
        autoTestManager.stop();
        usageTracker.stop();
        networkCallbackRecorder.unregister();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called when the service is destroyed: the collected data is stored before the process may
     * go away.
     */
    void requestShutdown() {
        monitor.createUploader().run(false);
    }

    /**
     * Called by the hourly alarm: the network event recorder gets its periodic tick, the hourly
     * traffic is booked, the usage tracker gets the uids of the installed apps, the collected data
     * is stored and an upload is sent when one is due.
     */
    void markLastActivity() {
        networkEventRecorder.onPeriodicTick();
        hourlyTrafficTracker.update();
        final ArrayList<Integer> uids = new ArrayList<>();
        for (final PackageEntry app : monitor.getPackageEntries()) {
            uids.add(app.getUid());
        }
        usageTracker.setUids(uids, SystemStats.getCurrentTimeMillis(), NetworkUtil.isMobileNetwork(false));
        monitor.createUploader().run(false);
    }

    /**
     * Called by the usage collector after it stored new call statistics, and (as stopSensors) by
     * the app traffic tracker after it counted traffic: the plan tracker applies the new usage to
     * the voice and the data plans.
     */
    public void startSensors() {
        planTracker.checkVoicePlans();
    }

    public void stopSensors() {
        planTracker.checkDataPlans();
    }

    /**
     * Called by the call tracker when finished calls wait to be collected; they are handed to the
     * usage collector on the event thread.
     */
    public void requestUsageCheck() {
        handler.post(() -> collectCalls());
    }

    private void collectCalls() {
        try {
            usageCollector.collect(callTracker.drainFinishedCalls());
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * An upload without a message text gets the current debug info as its text, followed by the
     * report that Monitor.sendJson gave as its tag; MonitorChecker sends it.
     */
    public void sendConfig(final UploadConfig config) {
        if (config == null) {
            return;
        }
        if (config.getUploadUrl() == null || config.getUploadUrl().length() <= 3) {
            final StringBuilder sb = new StringBuilder(50000);
            appendDebugInfo(sb);
            if (config.getTag() != null) {
                sb.append(config.getTag());
            }
            config.setUploadUrl(sb.toString());
        }
        monitorChecker.processParameter(config);
    }

    /**
     * Sends the periodic upload when MonitorChecker finds it due.
     */
    void sendIfDue() {
        if (monitorChecker.isTransmissionDue()) {
            sendConfig(new UploadConfig());
        }
    }

    /**
     * The parts whose data the store keeps; MonitoringTasks runs them.
     */
    List<Task> getTasks() {
        final List<Task> tasks = new ArrayList<>();
        tasks.add(activityMonitor);
        tasks.add(qosTracker);
        tasks.add(usageTracker);
        if (connectionHistory != null) {
            tasks.add(connectionHistory);
        }
        return tasks;
    }

    /**
     * Appends the message text in key{value} form: every registered message with its header, the
     * metadata stored under its tag and its current dump, then the entries stored under other
     * tags, the error log, the shared messages, the API logs, the permission state, the profile,
     * the personalization, the QoS summary, the SIM details, the optimizer state and the usage.
     * The stored metadata is read and deleted, so each entry is sent once.
     */
    public void appendDebugInfo(final StringBuilder sb) {
        try {
            final byte[] stored = StoredFiles.readStoredFile("ro_metadata.dat");
            final HashMap<String, ByteArrayOutputStream> entries = (stored != null && stored.length > 0)
                    ? StoredFiles.decodeEntries(stored) : null;

            for (final TaggedMessage message : monitor.getMetadataStore().listMessages()) {
                final String tag = message.getTag();
                sb.append(tag).append("{").append(message.getVersion());
                if (entries != null) {
                    final ByteArrayOutputStream data = entries.remove(tag);
                    if (data != null) {
                        sb.append(data.toString());
                    }
                }
                // A dump of null (e.g. the service state tickets, stored as they are built) adds
                // nothing.
                final TaggedMessage.Dumpable dumpable = message.getDumpable();
                final StringBuilder dump = dumpable != null ? dumpable.dump() : null;
                if (dump != null) {
                    sb.append(dump);
                }
                sb.append("}");
            }
            if (entries != null) {
                for (final java.util.Map.Entry<String, ByteArrayOutputStream> entry : entries.entrySet()) {
                    sb.append(entry.getKey()).append("{").append(entry.getValue().toString()).append("}");
                }
            }
            // The tag headers go into the emptied metadata file again.
            monitor.sendMetadata();

            Monitor.appendErrorLog(sb);
            Monitor.appendStoreInfo(sb);
            ReportExtras.appendLogs(sb);
            Monitor.getPermissionChecker().appendState(sb);
            final ProfileStats profileStats = Monitor.getProfileStats();
            if (profileStats != null) {
                profileStats.appendTo(sb, SystemStats.getCurrentTimeMillis(), SystemStats.getElapsedRealtime());
            }
            if (monitor.getPersonalizationManager() != null) {
                monitor.getPersonalizationManager().appendDetails(sb);
            }
            qosTracker.appendSummary(sb);
            signalHistogramRecorder.appendTo(sb);
            dualSimMonitor.appendDebugInfo(sb);
            monitor.getAppOptimizer().appendTo(sb);
            hourlyTrafficTracker.writeReport(sb);
            usageTracker.appendUsageJson(sb);
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    @Override
    public void onCellLocationChanged(final CellLocationInfo cellInfo, final int subId) {
    }

    /**
     * Keeps the signal of the data subscription.
     */
    @Override
    public void onSignalStrengthChanged(final CellSignalInfo signalInfo, final int subId) {
        if (signalInfo != null && signalInfo.hasType(CellEvent.CellEventType.DATA)) {
            cellSignalInfo = signalInfo;
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    public CellSignalInfo getCellSignalInfo() {
        return cellSignalInfo;
    }

    /**
     * The last service state of the data subscription, or an empty one while none was reported.
     */
    public ServiceStateInfo getServiceStateInfo() {
        final ServiceStateInfo state = serviceStateTracker.getDefaultServiceState();
        return state != null ? state : ServiceStateInfo.createEmpty();
    }

    public ServiceStateTracker getServiceStateTracker() {
        return serviceStateTracker;
    }

    public DisplayInfoTracker getDisplayInfoTracker() {
        return displayInfoTracker;
    }

    public QosTracker getQosTracker() {
        return qosTracker;
    }

    public ActivityMonitor getActivityMonitor() {
        return activityMonitor;
    }

    public BatteryStatus getBatteryStatus() {
        return activityMonitor.getCurrentSample();
    }

    public DualSimMonitor getDualSimMonitor() {
        return dualSimMonitor;
    }

    public MemoryUsageSampler getMemoryUsageSampler() {
        return memoryUsageSampler;
    }

    public QosReporter getQosReporter() {
        return qosReporter;
    }

    public AutoTestManager getAutoTestManager() {
        return autoTestManager;
    }

    public UsageTracker getUsageTracker() {
        return usageTracker;
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public UsageCollector getUsageCollector() {
        return usageCollector;
    }

    public SpeedMonitor getSpeedMonitor() {
        return speedMonitor;
    }

    /**
     * Apps seen with traffic, keyed by uid.
     */
    public SparseArray<PackageEntry> getLowNetworkApps() {
        return uidTrafficTracker.getTrafficByUid();
    }

    public boolean isRoaming() {
        return monitor.getRoamingDetector().isRoaming(ServiceRegistry.getTelephonyApi());
    }

    public boolean isDeviceIdle() {
        return ServiceRegistry.getPowerApi().isDeviceIdle();
    }
}
