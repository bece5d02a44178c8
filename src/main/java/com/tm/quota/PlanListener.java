package com.tm.quota;

/**
 * Told on the main thread when a plan starts or finishes, through MonitoringListeners.
 */
public interface PlanListener {
    /**
     * Called on the main thread, so long work here holds up the UI.
     */
    void onPlanStarted(Plan plan);

    void onPlanFinished(Plan plan);
}
