package com.tm.monitoring;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.tm.async.Schedulers;
import com.tm.radio.CellLocationInfo;
import com.tm.config.NetPerformConfig;
import com.tm.connectivity.LocationUtil;
import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.consent.MeasurementStore;
import com.tm.consent.MessageStore;
import com.tm.consent.NetPerformBootstrap;
import com.tm.consent.OptInOutManager;
import com.tm.consent.SharePointStore;
import com.tm.consent.StoredFiles;
import com.tm.tasklog.RemoteTaskLog;
import com.tm.diagnostics.HttpUtil;
import com.tm.diagnostics.NoOpListener;
import com.tm.diagnostics.ReportItem;
import com.tm.diagnostics.ReportListener;
import com.tm.diagnostics.UploadConfig;
import com.tm.heartbeat.HeartBeatMonitor;
import com.tm.message.JsonBuilder;
import com.tm.listeners.ServiceListener;
import com.tm.listeners.ListenerRegistry;
import com.tm.location.GpsLocator;
import com.tm.location.LocationTracker;
import com.tm.monitoring.battery.ActivityMonitor;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.monitoring.scheduling.Scheduler;
import com.tm.network.AppOptimizer;
import com.tm.network.DeviceStateTracker;
import com.tm.sim.DualSimMonitor;
import com.tm.sim.SimInfo;
import com.tm.personalization.PermissionChecker;
import com.tm.personalization.PermissionModule;
import com.tm.personalization.PersonalizationManager;
import com.tm.personalization.PersonalizationState;
import com.tm.qos.QosTracker;
import com.tm.qos.ServiceStateInfo;
import com.tm.roaming.RoamingDetector;
import com.tm.state.MonitorStateController;
import com.tm.state.StateMachine;
import com.tm.prefs.PacketStatsPrefs;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.RegistryBuilder;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;
import com.tm.task.TaskManager;
import com.tm.tasks.TaskScheduler;
import com.tm.tasks.TaskRepository;
import com.tm.remote.RemoteTaskId;
import com.tm.remote.RemoteTaskStore;
import com.tm.network.MemoryUsageSampler;
import com.tm.network.ServiceTraceController;
import com.tm.apps.AppInfos;
import com.tm.apps.InstalledPackages;
import com.tm.traffic.usage.UsageTracker;
import com.tm.wifi.WifiCollector;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.event.NetPerformEventListener;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Central controller of the monitoring runtime.
 */
public final class Monitor implements StateMachine.StateListener, Scheduler.Listener, ReportListener {
    /**
     * Singleton instance
     */
    static Monitor instance;

    private final ErrorCollector errorLog = new ErrorCollector();

    private final MessageStore metadataStore = new MessageStore();

    final Context appContext;
    private final NetPerformConfig configuration;
    private final PermissionModule permissionModule;

    protected TelemetryMonitor monitorComponent;

    ProfileStats profileStats;

    PermissionChecker permissionChecker;

    private final GpsLocator gpsLocator = new GpsLocator();

    private final PersonalizationManager personalizationManager = new PersonalizationManager();

    private boolean multiProcessApp = true;

    private MeasurementStore measurementStore;

    private final MonitoringListeners monitoringListeners = new MonitoringListeners();

    private final DeviceStateTracker deviceStateTracker = DeviceStateTracker.INSTANCE;
    /**
     * stores the time in which the user is opted in/out
     */
    private final OptInOutManager optInOutManager = new OptInOutManager();

    MonitorStateController stateController = MonitorStateController.create(this);

    private Scheduler alarmScheduler = Scheduler.create();

    private final InstalledPackages installedPackages = new InstalledPackages();

    private ReentrantLock lock = new ReentrantLock();

    private RemoteTaskStore remoteTaskStore;

    private AppInfo identity;
    private AppOptimizer appOptimizer = new AppOptimizer();
    private ListenerRegistry listenerRegistry;

    private TmEventEngine dispatcher;

    private final RoamingDetector roamingDetector = new RoamingDetector();

    private SharePointStore sharePointStore;

    private TaskScheduler taskScheduler;

    private TaskManager taskManager;

    private String dumpFileName;

    private ServiceTraceController serviceTraceController;

    /**
     * Private so that create() is the only way in; it keeps the application context, never the
     * passed one, so an Activity context is not held for the process lifetime.
     */
    private Monitor(final Context aContext, final NetPerformConfig configuration) {
        appContext = aContext.getApplicationContext();
        this.configuration = configuration;
        permissionModule = configuration.getTraceSettings();
        permissionChecker = new PermissionChecker(aContext);
    }

    /**
     * Lazy singleton without synchronization: only the first call's context and configuration are
     * used, and later configurations are ignored. RegistryBuilder runs before the constructor,
     * once per instance creation.
     */
    public static Monitor create(final Context aContext, final NetPerformConfig configuration) {
        if (instance == null) {
            new RegistryBuilder().build(aContext);
            instance = new Monitor(aContext, configuration);
        }

        return instance;
    }

    public static Monitor getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return instance != null;
    }

    /**
     * Throws NullPointerException if called before create(); unlike the getters below it has no
     * null guard.
     */
    public static Context getContext() {
        return instance.appContext;
    }

    public static MeasurementStore getMeasurementStore() {
        return instance.measurementStore;
    }

    public static ProfileStats getProfileStats() {
        return instance.profileStats;
    }

    /**
     * Seconds since the monitor component was created, truncated by integer division (e.g. 125999
     * ms gives 125); 0 while no component exists.
     */
    public static long getElapsedSeconds() {
        final long now = SystemStats.getElapsedRealtime();

        if (instance != null && instance.monitorComponent != null)
            return (now - instance.monitorComponent.getCreationTime()) / 1000L;
        else
            return 0L;
    }

    public static NetPerformConfig getConfiguration() {
        return instance != null ? instance.configuration : null;
    }

    public static PermissionModule getPermissionModule() {
        return instance != null ? instance.permissionModule : null;
    }

    /**
     * These identity getters assume initialize() has run; with an instance but no loaded identity
     * they throw NullPointerException.
     */
    public static String getVersionName() {
        return instance != null ? instance.identity.versionName : "";
    }

    public static int getVersionCode() {
        return instance != null ? instance.identity.versionCode : 0;
    }

    public static int getLastVersionCode() {
        return PrefsKeys.getLastVersionCode();
    }

    public static String getAppLabel() {
        return instance != null ? instance.identity.appLabel : "";
    }

    public static String getPackageName() {
        return instance != null ? instance.identity.packageName : "";
    }

    public static TelemetryMonitor getMonitorComponent() {
        return instance.monitorComponent;
    }

    public void flush() {
        gpsLocator.stopUpdates();
    }

    /**
     * Starts location updates for the given minutes, then stops them after 10 seconds when a
     * component with a handler exists. Without a component the locator keeps running until
     * flush().
     */
    public void scheduleRefresh(final int minutes) {
        try {
            gpsLocator.requestUpdates(minutes);
            if (instance.monitorComponent != null) {
                instance.monitorComponent.handler.postDelayed(gpsLocator::stopUpdates, 10000L);
            }
        } catch (final Exception e) {
            logError(e);
        }
    }

    /**
     * Order matters: identity is needed for dumpFileName, permissionModule for
     * ServiceTraceController, and taskManager for the TmEventEngine. The downgrade check throws
     * before the store, profileStats and crash handler are set up, leaving those fields null.
     */
    public void initialize() throws NetPerformException {
        identity = AppInfo.create(appContext);
        listenerRegistry = new ListenerRegistry(appContext, stateController);
        listenerRegistry.register(new ServiceListener() {

            @Override
            public void onForeground() {
                // Only activation is forwarded to the state machine; deactivation is deliberately
                // a no-op here.
                instance.stateController.updateState(StateMachine.Event.ACTIVATE);

            }

            @Override
            public void onBackground() {

            }
        });

        taskScheduler = new TaskScheduler(new TaskRepository(configuration));
        taskManager = new TaskManager(taskScheduler);
        serviceTraceController = new ServiceTraceController(
                permissionModule.isTmsTrace(),this);
        // Add the user opt in observer
        monitoringListeners.addStateListener(optInOutManager);
        // register for scheduler alarms

        alarmScheduler.addListener(this);

        if (UpdateChecker.detectChange() == UpdateChecker.UpdateStatus.DOWNGRADED) {
            throw new NetPerformException("Invalid downgrade of NetPerform SDK: "
                    + UpdateChecker.describeVersions() + "!");
        }

        measurementStore = new MeasurementStore(appContext, configuration);
        profileStats = PacketStatsPrefs.loadPerformanceStats();
        dumpFileName = identity.versionName + "-" + identity.versionCode + ".dump";


        installCrashHandler();
        installedPackages.forceRefresh();

        dispatcher = new TmEventEngine(taskManager);


        personalizationManager.load();
        // Despite the method name, the result is true when the app is judged to run in more than
        // one process.
        multiProcessApp = checkSingleProcess();
        sharePointStore = new SharePointStore(appContext);
        remoteTaskStore = new RemoteTaskStore(measurementStore);

        UpdateChecker.storeVersion();

    }

    /**
     * Restores the opt state, schedules the start timer and activates the state machine.
     */
    public void resume() {
        optInOutManager.initOptState();
        scheduleStartTimer();
        activateStateMachine();
    }

    /**
     * Start monitoring from the app
     */
    public void startMonitoring(final NetPerformStateListener listener) {
        // tryLock means a concurrent start or stop call is dropped, not queued; the listener is
        // then never registered and opt-in is not recorded.
        if (lock.tryLock()) {
            try {
                if (listener != null) {
                    // Listener is attached before opt-in and activation so it sees the resulting
                    // state changes.
                    stateController.addListener(new NetPerformStateForwarder(stateController, listener));
                }
                optInOutManager.optIn();
                activateStateMachine();
            } finally {
                lock.unlock();
            }
        }

    }

    private void activateStateMachine() {
        stateController.activate();
        startServices();
    }

    /**
     * Stop monitoring from the app
     */
    public void stopMonitoring(final NetPerformStateListener listener) {
        // Same non-blocking rule as startMonitoring: a call overlapping another start or stop is
        // silently skipped.
        if (lock.tryLock()) {
            try {
                if (listener != null) {
                    stateController.addListener(new NetPerformStateForwarder(stateController, listener));
                }
                optInOutManager.optOut();
                stateController.deactivate();
            } finally {
                lock.unlock();
            }
        }
    }

    public void startServices() {
        startAndBindService();
    }

    /**
     * IllegalStateException is swallowed without logging, typically raised when starting a service
     * is not allowed from the current app state; other failures go to the error log.
     */
    private void startAndBindService() {
        try {
            NetPerformService.start(appContext);
            NetPerformService.bind(appContext);
        } catch (IllegalStateException i) {
            // ignored

        } catch (final Exception e) {
            logError(e);
        }
    }

    /**
     * Assumes initialize() created listenerRegistry; dispatcher alone is null-checked.
     */
    private void stopTracking() {
        listenerRegistry.stopAll();
        if (dispatcher != null) {
            dispatcher.cancelAlarms();
        }
    }

    /**
     * Pauses the speed monitor of the running monitor component.
     */
    public void pause() {
        if (monitorComponent != null) {
            monitorComponent.getSpeedMonitor().pause();
        }
    }

    /**
     * Returns the aggregated traffic stats for the total runtime of the
     * monitoring.
     *
     * @return the total traffic, or null when not monitoring
     */
    public UsageTracker getTrafficStats() {
        if (monitorComponent != null) {
            return monitorComponent.getUsageTracker();
        } else {
            return null;
        }
    }

    /**
     * Returns the records of the usage collector.
     *
     * @return the records, or null when not monitoring
     */
    public TrafficRecord[] getTrafficRecords() {
        if (monitorComponent != null) {
            return monitorComponent.getUsageCollector().getRecords();
        } else {
            return null;
        }
    }

    /**
     * Returns the last known service state.
     *
     * @return The service state, or an empty one when not monitoring.
     */
    public ServiceStateInfo getServiceStateInfo() {
        if (monitorComponent != null) {
            return monitorComponent.getServiceStateInfo();
        } else {
            return ServiceStateInfo.createEmpty();
        }

    }

    /**
     * Saves and returns the QoS tracker of the running monitor component.
     *
     * @return the QoS tracker, or a new one when not monitoring
     */
    public QosTracker getQosTracker() {
        // Saves the store before handing it out so callers see persisted values. Without a
        // component a fresh, empty tracker is returned and nothing is saved.
        if (monitorComponent != null) {
            monitorComponent.getQosTracker().reportCurrentState();
            return monitorComponent.getQosTracker();
        } else {
            return new QosTracker();
        }
    }

    /**
     * Returns the location tracker.
     *
     * @return The location tracker.
     */
    public LocationTracker getLocationTracker() {
        if (monitorComponent != null) {
            return monitorComponent.getLocationTracker();
        } else {
            return new LocationTracker(WifiCollector.getSharedInstance(), this);
        }
    }

    /**
     * Get signal relevant stats
     *
     * @return the built connectivity info, or null when not monitoring
     */
    public JsonBuilder getSignalStats() {
        if (monitorComponent != null) {
            return monitorComponent.getCellSignalInfo().toReport();
        } else {
            return null;
        }
    }

    /**
     * Logs error information for remote analysis and debugging.
     *
     * @param exception The exception to analyze.
     */
    public static void logError(final Exception exception) {
        try {
            if ((instance != null) && (instance.errorLog != null)) {
                NetPerformBootstrap.Logger.log(NetPerformBootstrap.Logger.LogCategory.ERROR, exception.toString());
                Logger.logException("RO.Monitor", exception);
                instance.errorLog.record(exception);
            }
        } catch (final Exception e) {
            // Error handling is optional
        }
    }


    /**
     * Logs Throwable information for remote analysis and debugging.
     *
     * @param throwable The Throwable to analyze.
     */
    public static void logThrowable(final Throwable throwable) {
        // Non-Exception throwables such as Errors are wrapped, so only their text is kept, not
        // their stack trace.
        if (throwable != null) {
            try {
                if (throwable instanceof Exception) {
                    logError((Exception) throwable);
                } else {
                    logError(new Exception("RO.caughtError: " + throwable.toString()));
                }
            } catch (final Exception e) {
                logError(e);
            }
        }
    }


    /**
     * Appends the error log to the given builder.
     */
    static void appendErrorLog(final StringBuilder builder) {
        if ((instance != null) && (instance.errorLog != null)) {
            instance.errorLog.dump(builder);
        }
    }


    /**
     * Adds a {@link TaggedMessage} to the {@link MessageStore}
     *
     * @param message the metadata to be added
     */
    public void addMessage(final TaggedMessage message) {
        metadataStore.add(message);
    }

    /**
     * Serializes metadata from any implemented module and stores it inside an internal file.
     */
    void sendMetadata() {
        // Metadata is written only while the metadata file is still empty, so the headers are
        // stored once and not re-appended on every call.
        if (StoredFiles.isStoredFileEmpty("ro_metadata.dat")) {
            for (TaggedMessage metaInfo : metadataStore.listMessages()) {
                // Each entry is written as key=value#, with # as the record separator.
                storeMetadata("tag_headers", metaInfo.getTag() + "=" +
                        metaInfo.getVersion() + "#");
            }
        }
    }

    /**
     * Installs a crash handler to monitor and save scenarios when the app crashes.
     */
    private void installCrashHandler() {
        // The previous default handler is wrapped so crashes can still reach it. The new handler
        // is installed from a separate thread, so it is not in place yet when initialize()
        // returns.
        try {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            final CrashReporter crashHandler = new CrashReporter(handler);
            new Thread(() -> setCrashHandler(crashHandler)).start();
        } catch (final Exception e) {
            // ignore
        }
    }

    private void setCrashHandler(final CrashReporter handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Invoked when one or more reports are performed for upload.
     *
     * @param taskIds the taskIds to be reported
     */
    @Override
    public void onReports(List<RemoteTaskId> taskIds) {
        // Only ids returned by mergeIds are fetched; every reported id is logged with whether it
        // was among them.
        final List<Long> processing = remoteTaskStore.mergeIds(taskIds);
        for (long id : processing) {
            taskScheduler.fetchTaskAsync(id);
        }
        for (RemoteTaskId taskId : taskIds) {
            RemoteTaskLog.logTask(taskId, processing.contains(Long.valueOf(taskId.getTaskId())));
        }
    }

    @Override
    public void onDelay(final long packedValue) {
        // A heartbeat code takes precedence when a value matches both checks.
        final boolean isHeartbeat = HeartBeatMonitor.isKnownCode(packedValue);
        final boolean isTracker = PersonalizationManager.isSpecialCode(packedValue);
        if (isHeartbeat) {
            HeartBeatMonitor.activateWithCode(packedValue);
        } else if (isTracker) {
            PersonalizationManager tracker = personalizationManager;
            if (tracker != null) {
                tracker.handleSpecialCode(packedValue);
            }
        }
    }

    /**
     * Safe method for another module to store metadata. Appends metadata to the metadata message
     *
     * @param key   the key field
     * @param value the value field
     */
    public void storeMetadata(final String key, final String value) {
        // Null keys or values are ignored. getBytes() uses the platform default charset.
        if ((key != null) && (value != null)) {
            byte[] content = StoredFiles.encodeEntry(key.getBytes(), value.getBytes());
            if (content != null) {
                saveMetadataFile(content);
            }
        }
    }

    /**
     * wrapper to save metadata to a file asynchronously
     *
     * @param content content to be stored
     */
    private void saveMetadataFile(byte[] content) {
        saveFile(content, "ro_metadata.dat");
    }


    private static void writeFile(byte[] content, String aFileName) {
        StoredFiles.writeStoredFile(content, aFileName);
    }

    /**
     * Wrapper to allow file saving asynchronously
     *
     * @param content  the content to be stored
     * @param fileName the file name
     */
    public void saveFile(final byte[] content, final String fileName) {
        // Writes run on the IO scheduler, so write order relative to the caller is not guaranteed,
        // and callers cannot see failures.
        Schedulers.getIoScheduler().execute(() -> writeFile(content, fileName));


    }

    /**
     * Retrieves cell information
     *
     * @param telephony {@link TelephonySource}
     * @return {@link CellLocationInfo}
     */
    public static CellLocationInfo getCellInfoFor(final TelephonySource telephony) {
        // Returns null when cell info is disabled in the trace settings; requires an existing
        // instance.
        if (instance.permissionModule.isCellData()) {
            return telephony.getServingCellLocation();
        } else {
            return null;
        }
    }

    /**
     * The SIM of the subscription the source is bound to, from the dual SIM monitor while one runs,
     * else from the active subscriptions; null when none matches.
     *
     * @param telephony {@link TelephonySource} of one subscription
     * @return the {@link SimInfo} or null
     */
    public static SimInfo getSimInfo(final TelephonySource telephony) {
        if (telephony == null) {
            return null;
        }
        final int subscriptionId = telephony.getSubscriptionId();
        final DualSimMonitor dualSimMonitor = instance != null ? instance.getDualSimMonitor() : null;
        final List<SimInfo> simInfos = dualSimMonitor != null ? dualSimMonitor.getSimInfos()
                : ServiceRegistry.getSubscriptionApi().getActiveSubscriptions();
        if (simInfos != null) {
            for (SimInfo simInfo : simInfos) {
                if (simInfo.getSubscriptionId() == subscriptionId) {
                    return simInfo;
                }
            }
        }
        return null;
    }

    /**
     * The process name of this app: the running process with this pid, else the application's
     * process name.
     */
    public static String getProcessName() {
        try {
            final List<ActivityManager.RunningAppProcessInfo> processes = ServiceRegistry.getActivityApi().getRunningAppProcesses();
            if (processes != null) {
                final int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        return getContext().getApplicationInfo().processName;
    }

    public static Location getLastLocation() {
        return LocationUtil.getBestLocation();
    }

    public static Location getCurrentLocation() {
        if (!instance.permissionModule.isLocationData()) {
            return null;
        } else {
            return instance.gpsLocator.getLastLocation();
        }
    }


    public void sendJson(final JsonBuilder json) {
        final UploadConfig config = new com.tm.diagnostics.UploadConfig()
                .asOptIn()
                .setTag(json.toString());

        sendConfig(config);
    }

    /**
     * Uploads a report using the specified {@link JsonBuilder} as the content, and
     * notify the {@link ReportListener} with the incoming results.
     * @see com.tm.diagnostics.UploadConfig
     *
     * @param jsonBuilder the JSON object builder
     * @param listener    the listener object to observe upload results
     */
    public void sendJsonWithListener(final JsonBuilder jsonBuilder, final ReportListener listener) {
        final UploadConfig reportConfig = new com.tm.diagnostics.UploadConfig(listener)
                .asOptOut()
                .setTag(jsonBuilder.toString());

        // Unregisters this Monitor from HttpUtil so only the caller's listener gets the result of
        // this upload.
        com.tm.diagnostics.HttpUtil.removeListener(this);
        sendConfig(reportConfig);
    }

    public void sendIncidents(ReportListener observer) {
        UploadConfig config = new com.tm.diagnostics.UploadConfig(observer).asIncidents();
        sendConfig(config);
    }

    /**
     * Uploads are silently dropped while no monitor component exists.
     */
    private void sendConfig(UploadConfig config) {
        if (monitorComponent != null) {
            monitorComponent.sendConfig(config);
        }
    }

    /**
     * Returns the task manager
     *
     * @return the {@link TaskManager}
     */
    public TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Performs task dispatch
     *
     * @param event the event to be dispatched
     */
    public void dispatchEvent(final TmEvent event) {
        if (dispatcher != null) {
            dispatcher.sendEvent(event);
        }
    }

    /**
     * Adds a listener for the events of event tasks
     *
     * @param listener the listener to be added
     */
    public void addEventListener(final NetPerformEventListener listener) {
        if (dispatcher != null) {
            dispatcher.addListener(listener);
        }
    }

    /**
     * Removes a listener for the events of event tasks
     *
     * @param listener the listener to be removed
     */
    public void removeEventListener(final NetPerformEventListener listener) {
        if (dispatcher != null) {
            dispatcher.removeListener(listener);
        }
    }

    /**
     * Returns the personalization tracker
     *
     * @return a {@link PersonalizationManager} instance
     */
    public PersonalizationManager getPersonalizationManager() {
        return personalizationManager;
    }

    /**
     * Reads personalization tracker to check whether if capture is in user mode
     *
     * @return <code>true</code> if user mode is set; otherwise <code>false</code>
     */
    public static boolean isUserOnly() {
        return instance != null && instance.getPersonalizationManager() != null
                && instance.getPersonalizationManager().hasState(PersonalizationState.Type.USER_ONLY);
    }

    public boolean isRunning() {
        return multiProcessApp;
    }

    /**
     * Checks whether the app runs in more than one process
     *
     * @return false from Android M on, otherwise whether another process than this one is running
     */
    private boolean checkSingleProcess() {
        // From Android M on, other apps' processes are not visible, so the result is always false
        // there. On Lollipop only a single entry that is not our own pid, or several entries,
        // count as multi-process; errors assume multi-process.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M) {
            return false;
        }
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                List<ActivityManager.RunningAppProcessInfo> tasks = ServiceRegistry.getActivityApi().getRunningAppProcesses();
                if (tasks == null || tasks.isEmpty()) {
                    return false;
                } else if (tasks.size() == 1) {
                    return tasks.get(0).pid != android.os.Process.myPid();
                } else {
                    return true;
                }
            } catch (Exception t) {
                logError(t);
                return true;
            }

        } else {
            // Below Lollipop it is always treated as multi-process.
            return true;
        }

    }

    public SharePointStore getSharePointStore() {
        return sharePointStore;
    }

    /**
     * Appends the SharePointStore's stored information to the given builder.
     */
    static void appendStoreInfo(final StringBuilder builder) {
        if (instance != null) {
            if (instance.sharePointStore != null) {
                instance.sharePointStore.appendSerialized(builder);
            }
        }
    }

    public static MonitoringListeners getMonitoringListeners() {
        return instance.monitoringListeners;
    }


    public ListenerRegistry getListenerRegistry() {
        return listenerRegistry;
    }

    /**
     * Returns the {@link DualSimMonitor}
     *
     * @return a {@link DualSimMonitor} instance
     */
    public com.tm.sim.DualSimMonitor getDualSimMonitor() {
        if (monitorComponent != null)
            return monitorComponent.getDualSimMonitor();
        return null;
    }

    /**
     * Forces a refresh of Dual Sim data
     */
    public void refreshDualSim() {
        if (getDualSimMonitor() != null)
            getDualSimMonitor().refresh();
    }

    /**
     * Returns Optimizer stats
     *
     * @return {@link AppOptimizer}
     */
    public AppOptimizer getAppOptimizer() {
        return appOptimizer;
    }

    /**
     * Returns the current battery status
     *
     * @return {@link BatteryStatus}
     */
    public BatteryStatus getBatteryStatus() {
        if (monitorComponent != null)
            return monitorComponent.getBatteryStatus();
        else
            return ActivityMonitor.readCurrentSample();
    }

    public ServiceTraceController getServiceTraceController() {
        return serviceTraceController;
    }

    public DeviceStateTracker getDeviceStateTracker() {
        return deviceStateTracker;
    }

    /**
     * Entry hooks: STARTING builds the component asynchronously, INACTIVE tears it down and runs a
     * final upload.
     */
    @Override
    public void onEnter(StateMachine.State state) {
        switch (state) {

            case INACTIVE:
                onInactive();
                break;

            case HEARTBEAT:
                onHeartbeat();
                break;

            case STARTING:
                onStarting();
                break;

            case ACTIVE:
                onActive();
                break;

            default:
                break;

        }
    }

    /**
     * Schedulers must be resumed before posting the component init onto the event scheduler, or
     * that task would not run.
     */
    private void onStarting() {
        Schedulers.resumeAll();
        com.tm.diagnostics.HttpUtil.addListener(this);
        scheduleStartTimer();
        Schedulers.getEventScheduler().execute(() -> initMonitorComponent());

    }


    /**
     * MONITOR_STARTED is sent only after the component is fully built and registered, so ACTIVE
     * never starts with a half-initialized component.
     */
    private void initMonitorComponent() {
        monitorComponent = new TelemetryMonitor(this);
        monitorComponent.registerListeners();
        monitorComponent.checkForAppUpdate();
        stateController.updateState(StateMachine.Event.MONITOR_STARTED);
    }

    private void onActive() {
        optInOutManager.recordOptInTime();
    }

    /**
     * Handles leaving the active state
     */
    private void onActiveResumed() {
        if (monitorComponent != null) {
            monitorComponent.stop();
        }
        stopTracking();
        Schedulers.pauseAll();
    }

    /**
     * Handles leaving the heartbeat state
     */
    private void onHeartbeatResumed() {
        if (HeartBeatMonitor.getInstance() != null) {
            HeartBeatMonitor.getInstance().checkDeactivation();
        }
    }

    /**
     * The uploader is created before monitorComponent is cleared so it still gets the last
     * component.
     */
    private void onInactive() {
        optInOutManager.optOutDefault();
        createUploader().run(false);
        monitorComponent = null;
        alarmScheduler.cancel();
    }


    private void onHeartbeat() {
        HeartBeatMonitor.getOrCreateInstance(appContext).register();
    }

    /**
     * Hourly periodic alarm (60 * 60 * 1000 ms = 3600000). Its id must match the one checked in
     * onAlarmFired.
     */
    private void scheduleStartTimer() {
        if (alarmScheduler != null) {
            alarmScheduler.schedulePeriodic(10121984,
                    1000 * 60 * 60);
        }
    }

    public static PermissionChecker getPermissionChecker() {
        return instance != null ? instance.permissionChecker : null;
    }

    @Override
    public void onAlarmFired(final int alarmId) {
        // The two ids must match scheduleStartTimer and scheduleAlarm; other ids are ignored.
        if (alarmId == 10121984) {
            //trace service start caused by scheduler event
            getServiceTraceController().trace(ServiceTraceController.ServiceEventType.OnStartFromScheduler);
            if (monitorComponent != null) {
                monitorComponent.markLastActivity();
            }
        } else if (alarmId == 26031989) {
            //trace service start from reboot event
            getServiceTraceController().trace(ServiceTraceController.ServiceEventType.OnStartScheduledAfterReboot);
        }
    }

    /**
     * Opting out with a report regenerates ids. On completion the random ids are cleared, the
     * opt-in time is recorded again, and the callback runs on the main thread.
     */
    public void resetUserId(final NetPerformContext.UserIdChangeListener userIdChangeListener) {
      NoOpListener reportListener = new NoOpListener() {
            @Override
            public void onComplete(final ReportItem reportItem) {
                PrefsKeys.clearRandomIds();
                com.tm.diagnostics.HttpUtil.addListener(Monitor.this);
                optInOutManager.recordOptInTime();
                if ((userIdChangeListener != null)) {
                    Schedulers.getMainScheduler().execute(() -> notifyListener(userIdChangeListener));
                }

            }

          private static void notifyListener(NetPerformContext.UserIdChangeListener userIdChangeListener) {
              userIdChangeListener.onUserIDChanged(NetPerformContext.getUserID());
          }
      };
        optInOutManager.optOutAndNotify(reportListener);
    }


    public void shutdown() {
        stopTracking();
        if (monitorComponent != null) {
            monitorComponent.requestShutdown();
        }

    }

    public static MonitorStateController getStateController() {
        return instance != null ? instance.stateController : null;
    }

    @Override
    public void onExit(StateMachine.State state) {

        switch (state) {
            case HEARTBEAT:
                onHeartbeatResumed();
                break;

            case ACTIVE:
                onActiveResumed();
                break;

            default:
                break;

        }

    }

    /**
     * One-shot alarm 40 seconds out, traced as a start after reboot.
     */
    public void scheduleAlarm() {
        if (alarmScheduler != null) {
            alarmScheduler.scheduleOnce(26031989, 40000L);
        }
    }

    public List<AppInfos.PackageEntry> getPackageEntries() {
        return installedPackages.getPackages();
    }


    public MonitoringTasks createUploader() {
       return new MonitoringTasks(monitorComponent, measurementStore);
    }

    public RoamingDetector getRoamingDetector() {
        return roamingDetector;
    }

    public MemoryUsageSampler getMemoryUsageSampler() {
        if (getMonitorComponent() != null) {
            return getMonitorComponent().getMemoryUsageSampler();
        }
        return new MemoryUsageSampler();
    }

    /**
     * Requires an instance. In fallback mode the network counts as available only while the device
     * is idle.
     */
    public static boolean isNetworkAvailable(){
        if(instance.permissionChecker.hasFullLocationPermission()){
            return true;
        }else {
            if(instance.permissionChecker.hasForegroundLocationOnly()){
                if(instance.monitorComponent != null && instance.monitorComponent.isDeviceIdle()){
                    return true;
                }
            }
        }
        return false;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public MessageStore getMetadataStore() {
        return metadataStore;
    }

    @Override
    public void onInvalidTransition() {

    }

    @Override
    public void onResult(ReportItem item) {

    }

    @Override
    public void onError(ReportItem item) {

    }

    @Override
    public void onComplete(ReportItem item) {

    }
}
