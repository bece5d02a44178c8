/*
 * Picks the traffic source for the WifiCollector singleton. From Android M on, each call installs
 * a new TrafficCounterSource; before M, the given UsageTracker is used.
 */
package com.tm.wifi;

import android.os.Build;

import com.tm.ims.ServiceRegistry;
import com.tm.traffic.usage.UsageTracker;

public class WifiCollectorFactory
{
    public static WifiCollector createWifiCollector(UsageTracker mobileUsageTracker)
    {
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M)
        {
            TrafficCounterSource trafficSource = new TrafficCounterSource();
            return WifiCollector.getInstance(trafficSource);
        }
        return WifiCollector.getInstance(mobileUsageTracker);
    }
}
