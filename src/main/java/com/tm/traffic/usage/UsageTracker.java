/*
 * Contract for per-app traffic trackers: a Task and WiFi traffic source that also gives dated
 * counters, appends usage JSON, takes uid lists and can be enabled, started and stopped.
 */
package com.tm.traffic.usage;

import com.tm.consent.MeasurementStore;
import com.tm.consent.Task;
import com.tm.network.TrafficCounter;
import com.tm.wifi.WifiTrafficSource;

import java.util.ArrayList;
import java.util.Calendar;

public interface UsageTracker extends Task, WifiTrafficSource {
    TrafficCounter getCounters(Calendar calendar);
    void start();
    void appendUsageJson(StringBuilder stringBuilder);
    void setUids(ArrayList<Integer> list, long rxOtherUidCounter, boolean append);
    void setEnabled(boolean enabled);
    void stop();
    void setListener(MeasurementStore listener);
}
