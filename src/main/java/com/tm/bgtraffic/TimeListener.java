package com.tm.bgtraffic;

/**
 * Receives the values that MonitoringListeners forwards through onTimeTick and onTimeAdjusted.
 */
public interface TimeListener {
    /**
     * time is an absolute value; onTimeAdjusted gets a delta instead.
     */
    void onTimeTick(long time);

    void onTimeAdjusted(long delta);
}
