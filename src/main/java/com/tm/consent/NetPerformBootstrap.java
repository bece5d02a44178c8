package com.tm.consent;

import android.content.Context;
import android.util.Log;

import com.tm.connectivity.SystemStats;
import com.tm.diagnostics.HttpUtil;
import com.tm.diagnostics.NoOpListener;
import com.tm.diagnostics.ReportItem;
import com.tm.state.MonitorStateController;
import com.tm.state.StateMachine;
import com.tm.monitoring.Monitor;
import com.ixvoza.netperform.NetPerformContext;

import java.util.List;

/**
 * Initialization logic of NetPerform.
 */
public class NetPerformBootstrap {

  /**
   * Doubles as the logging switch: Logger.log only writes while this is true, so it is set before
   * any listener can log.
   */
  private static boolean initialized = false;

  /**
   * Initialize the {@link NetPerformBootstrap}.
   *
   * @param context The Android context.
   * @param loggingEnabledUi The "logging" flag as passed from the UI. Note: the logging will only
   * be enabled if the app is debuggable and this parameter is set to {@code true}.
   */
  public static void initialize(Context context, boolean loggingEnabledUi) {
    // Initialize logging
    //---------------------------------------------------------------------------------------------
    NetPerformBootstrap.initialized = loggingEnabledUi && SystemStats.isDebuggable(context);

    // If we're not initialized, there is no point in continuing.
    //---------------------------------------------------------------------------------------------
    if (!NetPerformBootstrap.initialized) {
      // Logging disabled means no hooks are registered at all, so lifecycle and transmission
      // events stay silent.
      return;
    }

    // If the monitor is not active, exit here.
    //---------------------------------------------------------------------------------------------
    if (!Monitor.isActive()) {
      // Without an active monitor there is no state machine to attach to; initialize does nothing
      // more, and initialized stays true.
      return;
    }

    // Set up lifecycle hooks for NetPerform
    //---------------------------------------------------------------------------------------------
    MonitorStateController stateMachine = Monitor.getStateController();
    // Each call adds another listener, so calling initialize twice makes each event log twice.
    stateMachine.addListener(new LifecycleListener());

    // Set up a listener for all HTTP requests of the NetPerform SDK.
    //---------------------------------------------------------------------------------------------
    HttpUtil.addListener(new TransmissionListener());
  }

  /**
   * Logging of startup information.
   */
  public static void logStartupInfo() {
    // Log configuration (to quickly detect pre-production builds within the logfiles)
    //---------------------------------------------------------------------------------------------
    StringBuilder startupLogMessage = new StringBuilder();

    // Leading blank line keeps the banner's first row apart from the logcat prefix.
    startupLogMessage.append(" \n");
    startupLogMessage.append("#############################################\n");
    startupLogMessage.append("## Initializing NetPerform SDK 7.0.4 ##\n");
    startupLogMessage.append("#############################################\n");
    startupLogMessage.append("## configuration file:   ")
        .append(Monitor.getConfiguration().isProduction() ? "production" : "pre-production")
        .append("\n");
    startupLogMessage.append("## anonymized opt-in:    ").append(NetPerformContext.isOptedIn())
        .append("\n");
    startupLogMessage.append("## personalized opt-in:  ").append(NetPerformContext.isPersonalized())
        .append("\n");

    // NetPerform-Logger: Append the end marker.
    //---------------------------------------------------------------------------------------------
    startupLogMessage.append("#############################################");

    Logger.log(Logger.LogCategory.CONFIGURATION, startupLogMessage.toString());

    // Check all required permissions
    //---------------------------------------------------------------------------------------------
    Logger.log(Logger.LogCategory.PERMISSIONS, "Checking required permissions");
    Monitor.getPermissionChecker().logManifestPermissionCheck();
    List<String> missingPermissions = Monitor.getPermissionChecker().getMissingPermissions();
    // With no missing permissions this stays empty and an empty message is still logged.
    StringBuilder missingPermissionsMessage = missingPermissions.isEmpty()
        ? new StringBuilder()
        : new StringBuilder("Permissions required but not granted: \n");

    for (String missingPermission : missingPermissions) {
      missingPermissionsMessage.append("   -> ")
          .append(missingPermission)
          .append(" \n");
    }

    Logger.log(Logger.LogCategory.PERMISSIONS, missingPermissionsMessage.toString());

    // Check the usage access permission
    //---------------------------------------------------------------------------------------------
    Logger.log(Logger.LogCategory.PERMISSIONS, "Checking \"usage access\" permission");
    // Stays empty if the state matches none of the cases, and an empty line is logged.
    String usageAccessMessage = "";
    NetPerformContext.Permissions.UsageAccessState usageAccess =
        NetPerformContext.Permissions.getUsageAccessState();

    switch (usageAccess) {
      case GRANTED:
        usageAccessMessage = "\"Usage access\" is granted.";
        break;

      case PERMISSION_NOT_GRANTED:
        usageAccessMessage = "\"Usage access\" not granted by the user.";
        break;

      case MISSING_MANIFEST_DECLARATION:
        usageAccessMessage = "\"Usage access\" not granted due to missing manifest declaration.";
        break;
    }

    Logger.log(Logger.LogCategory.PERMISSIONS, usageAccessMessage);
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static class Logger {

    /**
     * The log category used by NetPerform. This will influence the log-tag displayed when using
     * "adb logcat -s NetPerform"
     */
    public enum LogCategory {
      LIFECYCLE, PERMISSIONS, CONFIGURATION, TRANSMISSION, SPEEDTEST, ERROR
    }

    public static void log(LogCategory category, String s) {
      if (isInitialized()) {
        // Tag becomes "NetPerform." plus the category name, e.g. "NetPerform.PERMISSIONS".
        Log.d("NetPerform." + category.name(), s);
      }
    }
  }

  /**
   * A {@link StateMachine.StateListener} implementation that handles NetPerform
   * lifecycle events and logs them when a transition occurs.
   */
  private static class LifecycleListener implements StateMachine.StateListener {

    @Override
    public void onEnter(StateMachine.State state) {
      // Stays empty for a state not listed below, logging "NetPerform is now ".
      String currentState = "";

      switch (state) {
        case UNKNOWN:
          currentState = "unknown";
          break;

        case STARTING:
          currentState = "starting";
          break;

        case ACTIVE:
          currentState = "active";
          break;

        // HEARTBEAT falls through and is reported as "inactive".
        case HEARTBEAT:
        case INACTIVE:
          currentState = "inactive";
          break;
      }

      Logger.log(Logger.LogCategory.LIFECYCLE, "NetPerform is now " + currentState);
    }

    @Override
    public void onExit(StateMachine.State state) {
      // Implementation optional.
    }

    @Override
    public void onInvalidTransition() {
      // Implementation optional.
    }
  }

  /**
   * Handles lifecycle events of {@link ReportItem} instances being sent to the HTTP backend.
   */
  private static class TransmissionListener extends NoOpListener {

    /**
     * Logs "started" although the callback is onComplete; keep in mind when matching log text.
     */
    @Override
    public void onComplete(ReportItem item) {
      Logger.log(Logger.LogCategory.TRANSMISSION,
          "Message transmission to: "
              + item.getName()
              + " started!"
      );
    }

    /**
     * Logs "failed" from onResult.
     */
    @Override
    public void onResult(ReportItem item) {
      Logger.log(Logger.LogCategory.TRANSMISSION,
          "Message transmission to: "
              + item.getName()
              + " failed!"
      );
    }

    /**
     * Logs "successful" from onError, with two spaces before the word.
     */
    @Override
    public void onError(ReportItem item) {
      Logger.log(Logger.LogCategory.TRANSMISSION,
          "Message transmission to: "
              + item.getName()
              + "  successful!"
      );
    }
  }
}
