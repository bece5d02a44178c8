package com.ixvoza.netperform;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tm.async.Schedulers;
import com.tm.config.ConfigLoader;
import com.tm.config.NetPerformConfig;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.apps.AppInfos.PackageEntry;
import com.tm.apps.AppInfos.ServiceEntry;
import com.tm.diagnostics.NoOpListener;
import com.tm.diagnostics.ReportItem;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.ProfileStats;
import com.tm.personalization.PermissionChecker;
import com.tm.personalization.PersonalizationManager;
import com.tm.personalization.PersonalizationState;
import com.tm.personalization.UserOnlyPersonalizationState;
import com.tm.state.OneShotListener;
import com.tm.state.StateMachine;
import com.tm.prefs.AutoTestPrefs;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PackageSource;
import com.tm.consent.NetPerformBootstrap;
import com.tm.consent.OptInOutManager;
import com.tm.tasklog.ReportExtras;
import com.ixvoza.netperform.event.NetPerformEventListener;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.List;

import static com.tm.consent.Preconditions.requireNonNull;

/**
 * The global NetPerform context object. Use the static methods to perform global tasks.
 */
public class NetPerformContext {
  /**
   * NetPerform SDK version string.
   */
  public static final String VERSION = "7.0.4";

  public static final String TAG = "NetPerform";

  /**
   * The listener for transmission tasks.
   *
   * @see NetPerformContext#uploadMeasurements(MessageTransmissionListener)
   */
  public interface MessageTransmissionListener {
    /**
     * The transmission is skipped because the last one was too recent.
     *
     * @param waitTime time until next upload in milliseconds
     */
    void onTransmissionSkipped(long waitTime);

    /**
     * The transmission has failed.
     *
     * @param reason  the reason
     * @param details contains the error details
     */
    void onTransmissionFailed(TransmissionFailedReason reason, String details);

    /**
     * The transmission was successful.
     */
    void onTransmissionSuccess();
  }

  /**
   * Reasons for a transmission failure
   */
  public enum TransmissionFailedReason {
    /**
     * There is no data coverage
     */
    NO_DATA_COVERAGE,
    /**
     * A server error occurred during the transmission
     */
    SERVER_ERROR,
    /**
     * NetPerform's data collection is inactive/stopped
     */
    INACTIVE
  }

  /**
   * Interface for User-ID related events
   *
   * @see NetPerformContext#resetUserId(UserIdChangeListener)
   */
  public interface UserIdChangeListener {
    /**
     * Will be called when the User ID has been reset
     *
     * @param newId the new User ID assigned
     */
    void onUserIDChanged(String newId);

    /**
     * Will be called if any error occurred during reset process
     *
     * @param reason {@link Error } the reason for the error
     */
    void onError(Error reason);

    enum Error {
      /**
       * The Crowd Measurement is disabled remotely
       */
      DISABLED_REMOTELY,
      /**
       * The Crowd Measurement was personalized ({@link #isPersonalized()} will return true).
       * <p>If the Crowd Measurement was personalized, finish the personalized measurement before executing {@link #resetUserId(UserIdChangeListener)}.</p>
       *
       * @see #stopPersonalized(NetPerformStateListener)
       */
      PERSONALIZED,
      /**
       * The Crowd Measurement is inactive ({@link #isDataCollectionActive()} will return false)
       */
      INACTIVE
    }

  }

  /**
   * The environment whose configuration the SDK uses.
   */
  public enum NetPerformEnvironment {
    /**
     * Pre-production configuration and settings for development and testing.
     */
    PRE_PRODUCTION,
    /**
     * Production configuration and settings for the application published on the PlayStore.
     */
    PRODUCTION
  }

  /**
   * Creates the SDK for the given environment.
   *
   * @param context     application context
   * @param environment the {@link NetPerformEnvironment} the SDK should use
   * @throws NetPerformException if no valid configuration is found for the environment
   */
  public NetPerformContext(Context context, NetPerformEnvironment environment) throws Exception {
    long s = ReportExtras.getElapsedRealtime();
    try {
      requireNonNull(context, "context");
      requireNonNull(environment, "environment");

      NetPerformConfig config = null;
      // Only the two known environments load a config; anything else leaves config null and falls
      // to the default error.
      if (environment == NetPerformEnvironment.PRE_PRODUCTION ||
              environment == NetPerformEnvironment.PRODUCTION)
        config = ConfigLoader.loadForEnvironment(context, environment);

      // Config is invalid
      if (config == null) {
        // Each environment gets its own message so the integrator knows which build setting to
        // check.
        switch (environment) {
          case PRE_PRODUCTION:
            throw new NetPerformException("Invalid NetPerform initialization for PRE_PRODUCTION environment, " +
                    "please verify that your app's package name and debug build settings are in line with the pre-prod initialization policies.");
          case PRODUCTION:
            throw new NetPerformException("Invalid NetPerform initialization for PRODUCTION environment, "
                    + "please set your app's PlayStore package name in your build environment.");
          default:
            throw new NetPerformException("Invalid NetPerform initialization, please choose a proper environment.");
        }
      }

      // Monitor is created only after a config was found; a failure above leaves no Monitor for
      // init to find.
      Monitor.create(context, config);
    } finally {
      // Timing is logged in finally so failed constructions are recorded too.
      ReportExtras.logApiCall("NetPerformContext", "NetPerformContext", s, ReportExtras.getElapsedRealtime());
    }
  }

  /**
   * Any failure looking up the package info is logged and treated as services not declared.
   */
  private static boolean areServicesDeclared() {
    PackageEntry packageEntry = null;
    String packageName = Monitor.getContext().getPackageName();
    PackageSource packageSource = ServiceRegistry.getPackageApi();
    try {
      packageEntry = packageSource.getPackageInfo(packageName, PackageManager.GET_SERVICES);
    } catch (Exception e) {
      Monitor.logError(e);
      return false;
    }

    boolean servicesDeclared = isServiceDeclared(packageEntry, NetPerformService.class);

    // The job service is only required from Lollipop (API 21) on; older devices need only
    // NetPerformService.
    if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
      servicesDeclared = servicesDeclared && isServiceDeclared(packageEntry, NetPerformJobService.class);
    }
    return servicesDeclared;
  }

  private static boolean isServiceDeclared(PackageEntry packageEntry, Class<? extends Service> service) {
    String serviceName = service.getName();
    boolean serviceDeclared = false;
    // Scans every entry without stopping early; the result is true if any entry's name matches.
    for (ServiceEntry entry : packageEntry.getServices()) {
      if (entry.getName().equals(serviceName)) {
        serviceDeclared = true;
      }
    }
    return serviceDeclared;
  }

  /**
   * Creates the SDK from the given configuration file.
   *
   * @param context    application context
   * @param configFile the path of the configuration file
   * @see #NetPerformContext(Context, NetPerformEnvironment)
   */
  public NetPerformContext(Context context, String configFile) throws Exception {
    long s = ReportExtras.getElapsedRealtime();
    try {
      requireNonNull(context, "context");
      requireNonNull(configFile, "configFile");
      NetPerformConfig config = ConfigLoader.loadFromAsset(context, configFile);
      Monitor.create(context, config);
    } finally {
      ReportExtras.logApiCall("NetPerformContext", "NetPerformContext", s, ReportExtras.getElapsedRealtime());
    }
  }

  /**
   * Enable or disable NetPerform developer logging.
   *
   * @param enabled indicate whether or not NetPerform should log developer messages.
   * @see #init()
   */
  public void enableDeveloperLogging(boolean enabled) {
    NetPerformBootstrap.initialize(Monitor.getContext(), enabled);
  }

  /**
   * Initialize NetPerform. The manifest service and permission declarations are checked
   * at this step. A successful initialization does not ensure that the measurement
   * process is active(started)
   *
   * @see #start(NetPerformStateListener)
   * @see #startPersonalized(NetPerformStateListener, String)
   */
  public void init() throws Exception {
    Monitor peekInstance = Monitor.getInstance();
    // init requires one of the constructors to have created Monitor first.
    if (peekInstance == null)
      throw new NetPerformException("Invalid NetPerform initialization.");

    // Declared Permissions & Services
    if (!areServicesDeclared()) {
      ReportExtras.logApiCall("NetPerformContext", "init", "missing service", ReportExtras.getElapsedRealtime());
      throw new NetPerformException("Missing service declaration(s), Check if all required services are declared in your Manifest file.");
    }

    // Missing permissions are only logged, unlike missing services, which abort init.
    if (!Monitor.getPermissionChecker().hasAllManifestPermissions()) {
      ReportExtras.logApiCall("NetPerformContext", "init", "missing permission", ReportExtras.getElapsedRealtime());
      String message = "Missing permission declaration(s), Check if all required permissions are declared in your Manifest file.";
      NetPerformBootstrap.Logger.log(NetPerformBootstrap.Logger.LogCategory.ERROR, message);
    }

    long s = ReportExtras.getElapsedRealtime();
    ReportExtras.logApiCall("NetPerformContext", "init", s);

    // Services are started before resume; resume here does not by itself start data collection.
    peekInstance.initialize();
    peekInstance.startServices();
    peekInstance.resume();
    NetPerformBootstrap.logStartupInfo();
  }

  /**
   * Whether the SDK is running with the production config.
   *
   * @return true when running with PROD config
   */
  public static boolean isUsingProductionConfig() {
    NetPerformConfig netPerformConfig = Monitor.getConfiguration();
    return netPerformConfig != null && netPerformConfig.isProduction();
  }

  /**
   * Start the NetPerform data collection. If it is already running,
   * <i>onStarted</i> is notified right away.
   *
   * @param stateListener the listener for callbacks related to the state of the SDK
   */
  public static void start(NetPerformStateListener stateListener) {
    ReportExtras.logApiCall("NetPerformContext", "start", ReportExtras.getElapsedRealtime());

    requireNonNull(stateListener, "stateListener");

    // If already started simply inform the listener its started
    if (Monitor.getStateController().isRunning()) {
      stateListener.onStarted();
      return;
    }

    Monitor.getInstance().startMonitoring(stateListener);
  }

  /**
   * Stop the NetPerform measurement.
   * <p>If it is already stopped, <i>onStopped</i> is notified right away.</p>
   *
   * @param stateListener the listener for callbacks related to the state of the SDK
   */
  public static void stop(NetPerformStateListener stateListener) {
    ReportExtras.logApiCall("NetPerformContext", "stop", ReportExtras.getElapsedRealtime());
    requireNonNull(stateListener, "stateListener");

    // If already stopped.
    if (!Monitor.getStateController().isRunning()) {
      stateListener.onStopped();
      return;
    }

    Monitor.getInstance().stopMonitoring(stateListener);
  }

  /**
   * Notify and keep track of occurring exceptions.
   *
   * @param e the exception to track and notify, ignored when null
   */
  public static void onException(Exception e) {
    if (e != null)
      Monitor.logError(e);
  }

  /**
   * Start the NetPerform measurement and personalize it.
   * <p>
   * If the user has not opted in yet, the data collection is started first.
   * <ul>
   * <li><i>onPersonalizedStarted</i> will be notified when personalization has started.</li>
   * <li><i>onError</i> will be notified if there was an error during activation.</li>
   * </ul><p>
   *
   * @param stateListener the listener for callbacks related to the state of the SDK
   * @param msisdn        the MSISDN, can be null (treated as an empty String)
   */
  public static void startPersonalized(NetPerformStateListener stateListener, String msisdn) throws NetPerformException {
    ReportExtras.logApiCall("NetPerformContext", "startPersonalized", ReportExtras.getElapsedRealtime());
    requireNonNull(stateListener, "stateListener");

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // If already opted in, personalize once the state machine is ready.
    if (isOptedIn()) {
      OneShotListener.install(Monitor.getStateController(), () -> startPersonalizedAsync(stateListener, msisdn));
      return;
    }

    // Otherwise schedule start and personalization after the SDK is started.
    SimpleNetPerformStateListener onStartedListener = new SimpleNetPerformStateListener() {
      @Override
      public void onStarted() {
        activatePersonalization(stateListener, msisdn);
      }

      @Override
      public void onError(Error error) {
        stateListener.onError(error);
      }
    };

    start(onStartedListener);

  }

  private static void startPersonalizedAsync(NetPerformStateListener stateListener, final String msisdn) {
    activatePersonalization(stateListener, msisdn);
  }

  /**
   * Returns silently with no callback when no Monitor exists.
   */
  private static void activatePersonalization(NetPerformStateListener stateListener, final String msisdn) {
    Monitor monitor = Monitor.getInstance();
    if (monitor == null) {
      return;
    }
    PersonalizationManager personalizationManager = monitor.getPersonalizationManager();

    // Already personalized reports success straight away without touching the stored MSISDN.
    if (isPersonalized()) {
      stateListener.onPersonalizedStarted();
      return;
    }

    PersonalizationState state = new UserOnlyPersonalizationState();
    // Null MSISDN is stored as an empty string, as the public docs promise.
    state.pendingData = msisdn != null ? msisdn : "";
    state.y1Enabled = true;
    state.y2Enabled = true;
    state.y3Enabled = true;
    state.state = PersonalizationState.State.ON;

    personalizationManager.activate(state, stateListener);
  }

  private static String describeMsisdn(String msisdn) {
    return (msisdn != null && msisdn.length() > 0) ? "with MSISDN" : "no MSISDN";
  }

  /**
   * Update the phone number (MSISDN) while measurement is personalized.
   * Does nothing when the measurement is not personalized.
   *
   * @param stateListener the listener for callbacks related to the state of the SDK
   * @param msisdn        the new MSISDN, can be null (treated as an empty String)
   */
  public static void updatePhoneNumber(NetPerformStateListener stateListener, String msisdn) {
    ReportExtras.logApiCall("NetPerformContext", "updatePhoneNumber", describeMsisdn(msisdn), ReportExtras.getElapsedRealtime());
    requireNonNull(stateListener, "stateListener");

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // Not personalized: returns without calling the listener, matching "does nothing" in the docs.
    if (!isPersonalized()) {
      return;
    }
    Monitor monitor = Monitor.getInstance();
    if (monitor == null) {
      return;
    }
    PersonalizationManager pm = monitor.getPersonalizationManager();

    // Only the USER_ONLY scope is updated; if no such state exists nothing happens and no callback
    // fires.
    PersonalizationState state = pm.findState(PersonalizationState.Type.USER_ONLY);
    if (state != null) {
      state.pendingData = (msisdn != null) ? msisdn : "";
      pm.updateState(state, stateListener);
    }
  }

  /**
   * Stop personalized measurement and keep the current ID.<br/>
   * To generate a new ID instead,
   * please use {@link #stopPersonalized(NetPerformStateListener stateListener, boolean resetIdentifier)}
   *
   * @param stateListener the listener for callbacks related to the state of the SDK
   */
  public static void stopPersonalized(NetPerformStateListener stateListener)
          throws NetPerformException {
    stopPersonalized(stateListener, false);
  }

  /**
   * Stop the personalized measurement.
   * It is possible with resetIdentifier to decide if you want
   * create a new ID to use for the further anonymous measurement,
   * or if you want to continue with the same ID which was used for the personalized measurement
   * before.
   *
   * @param stateListener    the listener for callbacks related to the state of the SDK
   * @param resetIdentifier if true, NetPerform will generate a new ID, and if false NetPerform will reuse the existing ID
   */
  public static void stopPersonalized(NetPerformStateListener stateListener, boolean resetIdentifier)
          throws NetPerformException {
    ReportExtras.logApiCall("NetPerformContext", "stopPersonalized",
            resetIdentifier ? "new ID" : "keep ID", ReportExtras.getElapsedRealtime());

    requireNonNull(stateListener, "stateListener");

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // Already not personalized counts as stopped and notifies right away.
    if (!isPersonalized()) {
      stateListener.onPersonalizedStopped();
      return;
    }

    Monitor monitor = Monitor.getInstance();
    if (monitor != null) {
      monitor.getPersonalizationManager()
              .disable(PersonalizationState.Type.USER_ONLY, resetIdentifier, stateListener);
    }
  }

  /**
   * Check if measurement is personalized / running in personalized mode.
   *
   * @return true when measurement was personalized
   */
  public static boolean isPersonalized() {
    // A remote disable makes personalization report false even if Monitor still says user-only.
    if (isDisabledRemotely()) {
      return false;
    }
    long s = ReportExtras.getElapsedRealtime();
    try {
      return Monitor.isUserOnly();
    } catch (Exception e) {
      Monitor.logError(e);
      return false;
    } finally {
      ReportExtras.logApiCall("NetPerformContext", "isPersonalized", s, ReportExtras.getElapsedRealtime());
    }
  }

  /**
   * Check if data collection is active (measurement was started).
   *
   * @return true when measurement state is active
   */
  public static boolean isDataCollectionActive() {
    try {
      return Monitor.getStateController().getState() == StateMachine.State.ACTIVE;
    } catch (Exception e) {
      Monitor.logError(e);
      return false;
    }
  }

  /**
   * Check if the crowd measurement is disabled remotely
   *
   * @return true when measurement remotely disabled
   */
  public static boolean isDisabledRemotely() {
    try {
      // The HEARTBEAT state is what marks a remote disable; any exception reads as not disabled.
      return Monitor.getStateController().getState() == StateMachine.State.HEARTBEAT;
    } catch (Exception e) {
      Monitor.logError(e);
      return false;
    }
  }

  /**
   * Check if the user has opted-in.
   *
   * @return true when the user's consent state is opted-in
   */
  public static boolean isOptedIn() {
    try {
      return OptInOutManager.isOptedIn();
    } catch (Exception e) {
      Monitor.logError(e);
      return false;
    }
  }

  /**
   * Return the NetPerform user ID.
   *
   * @return the user ID, or null when disabled remotely or on error
   */
  public static String getUserID() {
    if (isDisabledRemotely()) {
      return null;
    }

    long s = ReportExtras.getElapsedRealtime();
    try {
      return PrefsKeys.getRandomId1();
    } catch (Exception e) {
      Monitor.logError(e);
      return null;
    } finally {
      ReportExtras.logApiCall("NetPerformContext", "getUserID", s, ReportExtras.getElapsedRealtime());
    }
  }

  /**
   * Reset the User-ID.
   *
   * @param listener the listener UserIdChangeListener
   */
  public static void resetUserId(UserIdChangeListener listener) throws NetPerformException {
    ReportExtras.logApiCall("NetPerformContext", "resetUserID", ReportExtras.getElapsedRealtime());
    requireNonNull(listener, "listener");

    // The listener null check is redundant after requireNonNull; the order of checks decides which
    // error wins: remote disable, then personalized, then inactive.
    if (isDisabledRemotely() && listener != null) {
      listener.onError(UserIdChangeListener.Error.DISABLED_REMOTELY);
      return;
    }

    if (isPersonalized()) {
      listener.onError(UserIdChangeListener.Error.PERSONALIZED);
      return;
    }

    if (!isDataCollectionActive()) {
      listener.onError(UserIdChangeListener.Error.INACTIVE);
      return;
    }

    // A missing Monitor is reported the same way as inactive data collection.
    Monitor monitor = Monitor.getInstance();

    if (monitor == null) {
      listener.onError(UserIdChangeListener.Error.INACTIVE);
      return;
    }

    monitor.resetUserId(listener);
  }

  /**
   * Trigger a transmission to upload the collected measurements to the back-end
   *
   * @param listener the listener to be notified about the transmission status
   */
  public static void uploadMeasurements(MessageTransmissionListener listener)
          throws NetPerformException {
    ReportExtras.logApiCall("NetPerformContext", "uploadMeasurements", ReportExtras.getElapsedRealtime());
    requireNonNull(listener, "listener");

    // If inactive, call onTransmissionFailed and return.
    if (!isDataCollectionActive()) {
      listener.onTransmissionFailed(TransmissionFailedReason.INACTIVE, "");
      return;
    }

    if (!NetworkUtil.isNetworkConnected()) {
      listener.onTransmissionFailed(TransmissionFailedReason.NO_DATA_COVERAGE, "");
      return;
    }

    ProfileStats profileStats = Monitor.getProfileStats();

    // No profile stats means no timestamp to throttle against; returns without notifying the
    // listener at all.
    if (profileStats == null) {
      return;
    }

    long lastTransmission = profileStats.getLastMessagePackedTs();
    long now = SystemStats.getCurrentTimeMillis();
    // Absolute difference, so a last-message time later than now (clock moved back) still counts
    // as recent rather than going negative.
    long delta = Math.abs(now - lastTransmission);

    // 60 * 15 * 1000 = 900000ms = 15 minutes
    if (delta < 900000) {
      // Since delta is below 900000 here, the difference is always positive; abs does not change
      // the value.
      listener.onTransmissionSkipped(Math.abs(900000 - delta));
      return;
    }

    NoOpListener reportListener = new NoOpListener() {
      // onResult is reported to the caller as a SERVER_ERROR failure carrying the item's value,
      // posted on the main scheduler.
      @Override
      public void onResult(ReportItem item) {
        // Post always the result in main thread
        if (listener != null)
          Schedulers.getMainScheduler().execute(
                  () -> notifyTransmissionFailed(listener, item));
      }

      private void notifyTransmissionFailed(MessageTransmissionListener listener, ReportItem item) {
        listener.onTransmissionFailed(TransmissionFailedReason.SERVER_ERROR, item.getValue());
      }

      // onError is reported to the caller as a successful transmission; the mapping is inverted
      // relative to the callback names, so keep both in step if either changes.
      @Override
      public void onError(ReportItem item) {
        if (listener != null) Schedulers.getMainScheduler().execute(listener::onTransmissionSuccess);
      }
    };
    // peekInstance is used without a null check here, unlike the other entry points.
    Monitor monitor = Monitor.getInstance();
    monitor.sendIncidents(reportListener);
  }

  /**
   * This method will enable the Auto Speed Test feature for the SDK.
   *
   * @return true if the auto speed test was set.
   * @see #disableAutoSpeedTest()
   */
  public static boolean enableAutoSpeedTest() {
    return setAutoSpeedTest(true, "enableAutoSpeedTest");
  }

  /**
   * This method will disable the Auto Speed Test feature.
   *
   * @return true if the auto speed test was set.
   * @see #enableAutoSpeedTest()
   */
  public static boolean disableAutoSpeedTest() {
    return setAutoSpeedTest(false, "disableAutoSpeedTest");
  }

  private static boolean setAutoSpeedTest(boolean enabled, String methodName) {
    long s = ReportExtras.getElapsedRealtime();
    try {
      // Setting is refused while network state is missing or not ready; the preference is left
      // unchanged and false is returned.
      if (Monitor.getPermissionModule() == null || !Monitor.getPermissionModule().isSpeedtestAuto()) {
        return false;
      }
      AutoTestPrefs.INSTANCE.setAutoTestOptIn(enabled);
    } catch (Exception e) {
      Monitor.logError(e);
      return false;
    } finally {
      ReportExtras.logApiCall("NetPerformContext", methodName, s, ReportExtras.getElapsedRealtime());
    }
    // Reached only when the preference was written without an exception.
    return true;
  }

  /**
   * Check if the auto speed is enabled / disabled.
   *
   * @return true if the auto speed is enabled.
   */
  public static boolean isAutoSpeedTestEnabled() {
    return AutoTestPrefs.INSTANCE.hasAutoTestOptIn();
  }

  /**
   * Add a listener for the events of event tasks (notifications).
   *
   * @param listener the listener to be notified when an event is due
   */
  public static void addEventListener(NetPerformEventListener listener) {
    ReportExtras.logApiCall("NetPerformContext", "addEventListener", ReportExtras.getElapsedRealtime());
    requireNonNull(listener, "listener");

    Monitor monitor = Monitor.getInstance();
    if (monitor != null) {
      monitor.addEventListener(listener);
    }
  }

  /**
   * Remove a listener added with {@link #addEventListener(NetPerformEventListener)}.
   *
   * @param listener the listener to be removed
   */
  public static void removeEventListener(NetPerformEventListener listener) {
    ReportExtras.logApiCall("NetPerformContext", "removeEventListener", ReportExtras.getElapsedRealtime());
    requireNonNull(listener, "listener");

    Monitor monitor = Monitor.getInstance();
    if (monitor != null) {
      monitor.removeEventListener(listener);
    }
  }

  /**
   * Runtime Permissions.
   *
   * @see Permissions#hasRequiredPermissionsGranted()
   * @see Permissions#isUsageAccessPermissionRequired()
   * @see Permissions#getRequiredPermissionsNotGranted()
   */
  public static class Permissions {

    public enum UsageAccessState {
      // Granted or not required
      GRANTED,
      // Permission not declared in the manifest file
      MISSING_MANIFEST_DECLARATION,
      // Permission is declared in the manifest but not granted
      PERMISSION_NOT_GRANTED
    }

    /**
     * Check if usage access permission is required
     * Usage Access is only considered from API 23 upwards, when
     * its not granted or declared (depending on the SDK version) will be considered not granted
     *
     * @return true when the permission usage access is not granted.
     */
    public static boolean isUsageAccessPermissionRequired() {
      int sdkVersion = ServiceRegistry.getSdkVersion();
      // Usage access only applies from Android 6 (API 23) on
      if (sdkVersion < Build.VERSION_CODES.M) {
        return false;
      }
      boolean usageAccessGranted = Monitor.getPermissionChecker().hasUsageStats();
      // Android 7 and above always consider usage access required until granted
      if (sdkVersion >= Build.VERSION_CODES.N && !usageAccessGranted) {
        return true;
      }
      return !usageAccessGranted && Monitor.getPermissionChecker().canUseUsageStatsOnApi23(true);
    }

    /**
     * Return a list of all required permissions that are missing from the
     * current application
     *
     * @return list of permissions
     */
    public static String[] getRequiredPermissionsNotGranted() {
      long s = ReportExtras.getElapsedRealtime();
      try {
        List<String> list = Monitor.getPermissionChecker().getMissingPermissions();
        return list.toArray(new String[list.size()]);
      } catch (Exception e) {
        Monitor.logError(e);
        // Returns null rather than an empty array on error, so callers must handle both.
        return null;
      } finally {
        ReportExtras.logApiCall("NetPerform.Permissions", "getRequiredPermissionsNotGranted", s, ReportExtras.getElapsedRealtime());
      }
    }

    /**
     * Check if all runtime permissions are granted.
     *
     * @return true when the all runtime permissions are granted.
     */
    public static boolean hasRequiredPermissionsGranted() {
      long s = ReportExtras.getElapsedRealtime();
      try {
        return Monitor.getPermissionChecker().hasRequiredPermissions();
      } catch (Exception e) {
        Monitor.logError(e);
        return false;
      } finally {
        ReportExtras.logApiCall("NetPerform.Permissions", "hasRequiredPermissionsGranted", s, ReportExtras.getElapsedRealtime());
      }
    }

    /**
     * Retrieves the state of the {@link android.Manifest.permission#PACKAGE_USAGE_STATS PACKAGE_USAGE_STATS} (Usage Access) permission
     *
     * @return {@link UsageAccessState} this state will indicate whether or not the permission was granted/SDK build requires it.
     */
    public static UsageAccessState getUsageAccessState() {
      // GRANTED is also returned when the permission is not required, so it means "nothing to do"
      // rather than strictly granted.
      if (isUsageAccessPermissionRequired()) {
        PermissionChecker checker = Monitor.getPermissionChecker();
        // Both declaration checks must pass; either missing is reported as a manifest problem
        // before the grant is checked.
        boolean isPermissionDeclared = checker.hasUsageStatsPermission() && checker.hasNetworkUsagePermission();
        if (!isPermissionDeclared) {
          return UsageAccessState.MISSING_MANIFEST_DECLARATION;
        } else if (!checker.hasUsageStats()) {
          return UsageAccessState.PERMISSION_NOT_GRANTED;
        }
        return UsageAccessState.GRANTED;
      }

      return UsageAccessState.GRANTED;
    }
  }
}
