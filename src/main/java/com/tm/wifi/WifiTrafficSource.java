/*
 * Supplies received and sent Wi-Fi byte counts that WifiCollector subtracts to get traffic deltas.
 */
package com.tm.wifi;

public interface WifiTrafficSource
{
    public abstract long getRxTotal();

    public abstract long getTxTotal();

}
