/*
 * Declares device and summary network statistics queries for one network type and subscriber over
 * a time range; both may throw SecurityException or RemoteException.
 */
package com.tm.system.api;

import android.app.usage.NetworkStats;
import android.os.RemoteException;

public interface NetworkStatsSource {

    NetworkStats queryDeviceStats(int networkType, String subscriberId, long startTime, long endTime)
            throws SecurityException, RemoteException;

    NetworkStats querySummaryStats(int networkType, String subscriberId, long startTime, long endTime)
            throws SecurityException, RemoteException;

}
