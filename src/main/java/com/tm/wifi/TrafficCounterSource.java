/*
 * Supplies Wi-Fi byte counts to WifiCollector by asking NetworkUsageReader for the totals between
 * the previous refresh and now. Each getter refreshes first, so every call moves the window
 * forward. The constructor's refresh only stamps the start time, and a null reading keeps the last
 * snapshot.
 */
package com.tm.wifi;

import com.tm.connectivity.SystemStats;
import com.tm.traffic.usage.NetworkUsageReader;

/**
 * WiFi traffic source that reads Wi-Fi totals from NetworkUsageReader.
 */
public class TrafficCounterSource implements WifiTrafficSource
{
    /**
     * -1 means no refresh has run yet, so the first refresh has no window to read and only records
     * the time.
     */
    private long                        lastTime         = -1;
    private NetworkUsageReader.NetworkBucket snapshot    = NetworkUsageReader.NetworkBucket.createEmpty();
    private NetworkUsageReader source        = new NetworkUsageReader();

    TrafficCounterSource()
    {
        refresh();
    }

    @Override
    public long getRxTotal()
    {
        refresh();
        return snapshot.getRxBytes();
    }

    @Override
    public long getTxTotal()
    {
        refresh();
        return snapshot.getTxBytes();
    }

    private void refresh()
    {
        long time = SystemStats.getCurrentTimeMillis();
        if (lastTime >= 0l)
        {
            NetworkUsageReader.NetworkBucket ns = source.readTotals(lastTime, time);
            if (ns != null)
                snapshot = ns;
        }
        lastTime = time;
    }
}
