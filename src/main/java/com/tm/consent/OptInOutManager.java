package com.tm.consent;

import com.tm.config.NetPerformConfig;
import com.tm.connectivity.SystemStats;
import com.tm.diagnostics.ReportListener;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.StateListener;
import com.tm.prefs.PrefsKeys;

/**
 * Keeps the user's opt-in choice and the time it was made in the preferences, and reports opt-ins
 * and opt-outs through the monitor. As a state listener it is told the new and the old SDK version
 * code after an update.
 */
public class OptInOutManager implements StateListener {

    /**
     * Nothing stored counts as not opted in.
     */
    public static boolean isOptedIn() {
        final Boolean optInOut = PrefsKeys.getOptInOut();
        return optInOut != null && optInOut;
    }

    /**
     * Without a stored choice the configuration decides whether the user starts opted in.
     */
    public void initOptState() {
        final NetPerformConfig config = Monitor.getConfiguration();
        if (PrefsKeys.getOptInOut() == null && config != null && config.isOptinAuto()) {
            PrefsKeys.setOptInOut(1);
        }
    }

    /**
     * A new opt-in clears the opt-in time, so recordOptInTime stores and reports it once the
     * monitoring is active.
     */
    public void optIn() {
        if (!isOptedIn()) {
            PrefsKeys.setOptInTs(-1);
        }
        PrefsKeys.setOptInOut(1);
    }

    /**
     * The opt-out is reported only when the user was opted in.
     */
    public void optOut() {
        if (isOptedIn()) {
            sendOptOut(null);
        }
        PrefsKeys.setOptInOut(0);
        PrefsKeys.setOptInTs(-1);
    }

    /**
     * Stores the opt-out as the choice only when none was made yet.
     */
    public void optOutDefault() {
        if (PrefsKeys.getOptInOut() == null) {
            PrefsKeys.setOptInOut(0);
        }
    }

    /**
     * Stores the opt-in time and reports the opt-in, once per opt-in.
     */
    public void recordOptInTime() {
        if (isOptedIn() && PrefsKeys.getOptInTs() <= 0) {
            PrefsKeys.setOptInTs(SystemStats.getCurrentTimeMillis());
            final Monitor monitor = Monitor.getInstance();
            if (monitor != null) {
                monitor.sendJson(EventBuilder.buildReport(EventBuilder.EnvironmentMode.INIT));
            }
        }
    }

    /**
     * Reports an opt-out for the current ids while the choice stays opted in; the listener gets
     * the result. The opt-in time is cleared, so the next recordOptInTime reports a new opt-in.
     */
    public void optOutAndNotify(final ReportListener listener) {
        sendOptOut(listener);
        PrefsKeys.setOptInTs(-1);
    }

    private void sendOptOut(final ReportListener listener) {
        final Monitor monitor = Monitor.getInstance();
        if (monitor != null) {
            monitor.sendJsonWithListener(EventBuilder.buildReport(EventBuilder.EnvironmentMode.INIT), listener);
        }
    }

    /**
     * Called after an SDK update with the new and the previous version code; the new one is
     * stored, so the update is handled once.
     */
    @Override
    public void onStateChanged(final int newState, final int oldState) {
        PrefsKeys.setLastVersionCode(newState);
    }
}
