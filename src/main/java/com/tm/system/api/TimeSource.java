/*
 * Declares uptime, elapsed realtime, wall clock and current date readings.
 */
package com.tm.system.api;

import java.util.Date;

public interface TimeSource {
    long getUptimeMillis();
    long getElapsedMillis();
    long getCurrentMillis();
    long getElapsedRealtimeNanos();

    Date getCurrentDate();
}
