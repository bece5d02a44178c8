/*
 * Picks the tracker for the running platform: UsageTrackerImpl on API 24 (N) and above, the legacy
 * AppTrafficTracker below.
 */
package com.tm.traffic.usage;

import android.os.Build;

import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;

public class UsageTrackerFactory {
	 public static UsageTracker create() {
	        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
	            return new UsageTrackerImpl(Monitor.getMeasurementStore());
	        }
	        return new AppTrafficTracker();
	    }
}
