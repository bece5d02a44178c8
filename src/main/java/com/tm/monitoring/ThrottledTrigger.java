package com.tm.monitoring;

import com.tm.connectivity.SystemStats;

/**
 * Helper class for triggering that will ignore trigger invocations that occur
 * too fast. I.e. prevents more than one trigger call per 30 seconds.
 */
class ThrottledTrigger {

    private long lastTriggerTime = 0L;

    /**
     * Triggers event if last trigger was more than 30 seconds ago
     */
    synchronized void tickThrottled() {
        // abs() also lets a trigger through when the clock goes backwards by more than 30 s. With
        // the initial 0, the first call always triggers.
        final long now = SystemStats.getCurrentTimeMillis();

        if (Math.abs(now - lastTriggerTime) > 30000L) {
            lastTriggerTime = now;

            Monitor.getMonitoringListeners().onStart();
        }
    }

    /**
     * Resets the event handler
     */
    synchronized void resetThrottle() {
        Monitor.getMonitoringListeners().onStop();
    }
}
