package com.tm.listeners;

import com.tm.monitoring.battery.DozeTracker;

/**
 * Both callbacks are named onIdleChanged and are told apart only by parameter type.
 */
public interface ConnectivityListener {
    /**
     * Callback method for Doze State Changes
     *
     * @param state the current DozeState
     */
    void onIdleChanged(DozeTracker.DozeState state);

    /**
     * Callback method for Power Save Mode changed
     *
     * @param state the current PowerSaveState
     */
    void onIdleChanged(DozeTracker.PowerSaveState state);

}
