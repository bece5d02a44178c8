package com.tm.monitoring;

/**
 * Registered through MonitoringListeners.addStateListener; called with the new and the old value.
 */
public interface StateListener {
    /**
     * Called once per change, with the value from before the change as oldState.
     */
    void onStateChanged(int newState, int oldState);
}
