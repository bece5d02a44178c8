/*
 * Wraps a NetworkStatsSource from ServiceRegistry to read Android network usage and turn it into
 * NetworkBucket values. Public readers call one of four private query methods, then do one of
 * three things with the result: sum every bucket into a single total, convert each platform bucket
 * one for one, or mark the buckets synthetic and, if asked, collapse them to one per uid through
 * mergeBuckets. The static accessDenied flag is shared by all instances. The first
 * SecurityException from any query sets it, and after that every query returns null without
 * calling the API. Failures are logged rather than thrown, so callers get an empty bucket or list
 * instead of an exception.
 */
package com.tm.traffic.usage;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStats.Bucket;
import android.os.Build;

import com.tm.consent.Logger;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.NetworkStatsSource;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads Android API NetworkStats for both devices and apps.
 */
public class NetworkUsageReader {
    /**
     * Set by the first SecurityException and never cleared in this class, so one denied permission
     * stops all later queries for as long as the class stays loaded.
     */
    private static boolean accessDenied;

    /**
     * @param from start time of the window used to calculate bytes
     * @param to   end time of the window used to calculate bytes
     * @return total bytes for rx and tx
     */
    public NetworkUsageReader.NetworkBucket readTotals(final long from, final long to) {
        // Starts from an empty bucket (zero bytes, uid and timestamps -1), so a denied query, a
        // null result or an exception yields zeros rather than null.
        NetworkBucket mobileUsage = new NetworkBucket();
        try {
            // Try-with-resources closes the stats after summing. A null resource is allowed and is
            // simply not closed, which is why the null check sits inside the block.
            try (final NetworkStats summedDeviceStats = querySummedDeviceStats(from, to)) {
                if (summedDeviceStats != null) {
                    mobileUsage = sumBuckets(summedDeviceStats);
                }
            }
        } catch (Exception e) {
            // Catches failures from both the summing loop and close(), logs them and keeps the
            // empty bucket.
            Logger.reportError("DataUsageAndroid", e);
        }
        return mobileUsage;
    }

    /**
     * Reuses one platform Bucket for every getNextBucket call and adds its counts to running
     * totals. The result carries only rx and tx; uid, timestamps, roaming and state keep their
     * defaults. Example: buckets of 100/20 and 50/5 bytes give rx 150, tx 25.
     */
    private static NetworkBucket sumBuckets(NetworkStats summedDeviceStats) {
        Bucket bucket = new Bucket();
        long rxBytes = 0L;
        long txBytes = 0L;
        while (summedDeviceStats.hasNextBucket()) {
            summedDeviceStats.getNextBucket(bucket);
            rxBytes += bucket.getRxBytes();
            txBytes += bucket.getTxBytes();
        }
        NetworkBucket result = new NetworkBucket();
        result.rxBytes = rxBytes;
        result.txBytes = txBytes;
        return result;
    }

    /**
     * toBuckets closes the stats itself, and a denied or failed query yields an immutable empty
     * list.
     */
    public List<NetworkBucket> getDeviceBuckets(long lastReadStart, long lastReadEnd) {
        return toBuckets(queryDeviceStats(lastReadStart, lastReadEnd));
    }

    /**
     * Same as getDeviceBuckets but queries with 0 and the caller's subscriber id. Exceptions
     * thrown while iterating are not caught here and reach the caller.
     */
    public List<NetworkBucket> getAppBuckets(long from, long to, String subscriberId) {
        return toBuckets(queryAppStats(from, to, subscriberId));
    }

    /**
     * Per-bucket device query that passes 1 and an empty subscriber string to querySummaryStats. A
     * SecurityException only sets accessDenied and is not logged; any other exception is logged.
     * Both cases return null.
     */
    private static NetworkStats queryDeviceStats(long from, long to) {
        if (accessDenied) {
            return null;
        }
        NetworkStatsSource api = ServiceRegistry.getNetworkStatsApi();
        try {
            return api.querySummaryStats(1, "", from, to);
        } catch (SecurityException e) {
            accessDenied = true;
        } catch (Exception e) {
            Logger.reportError("DataUsageAndroid", e);
        }
        return null;
    }

    /**
     * Differs from queryDeviceStats only in passing 0 and the given subscriber id.
     */
    private static NetworkStats queryAppStats(long from, long to, String subscriberId) {
        if (accessDenied) {
            return null;
        }
        NetworkStatsSource api = ServiceRegistry.getNetworkStatsApi();
        try {
            return api.querySummaryStats(0, subscriberId, from, to);
        } catch (SecurityException e) {
            accessDenied = true;
        } catch (Exception e) {
            Logger.reportError("DataUsageAndroid", e);
        }
        return null;
    }

    /**
     * Calls queryDeviceStats on the API rather than querySummaryStats. Unlike the per-bucket
     * queries, it also forwards non-permission failures to NetPerformContext.onException.
     */
    private static NetworkStats querySummedAppStats(long from, long to, String subscriberId) {
        if (accessDenied) {
            return null;
        }
        NetworkStatsSource api = ServiceRegistry.getNetworkStatsApi();
        try {
            return api.queryDeviceStats(0, subscriberId, from, to);
        } catch (SecurityException e) {
            accessDenied = true;
        } catch (Exception e) {
            Logger.reportError("DataUsageAndroid", e);
            NetPerformContext.onException(e);
        }
        return null;
    }

    /**
     * Device-wide counterpart of querySummedAppStats, passing 1 and an empty subscriber string; it
     * feeds readTotals and getSyntheticBuckets.
     */
    private static NetworkStats querySummedDeviceStats(long from, long to) {
        if (accessDenied) {
            return null;
        }
        NetworkStatsSource api = ServiceRegistry.getNetworkStatsApi();
        try {
            return api.queryDeviceStats(1, "", from, to);
        } catch (SecurityException e) {
            accessDenied = true;
        } catch (Exception e) {
            Logger.reportError("DataUsageAndroid", e);
            NetPerformContext.onException(e);
        }
        return null;
    }

    /**
     * Reads synthetic app buckets from tBase to tStart and collapses them to one bucket per uid.
     */
    public List<NetworkBucket> getSummedAppBuckets(long tBase, long tStart, String subscriberId) {
        return mergeBuckets(getSyntheticAppBuckets(tBase, tStart, subscriberId));
    }

    /**
     * Returns a fresh mutable list, which is empty when the query is denied, returns null or
     * fails. The try-with-resources block closes the stats because toSyntheticBuckets does not.
     */
    public List<NetworkBucket> getSyntheticBuckets(long from, long currentBoot) {
        List<NetworkBucket> buckets = new ArrayList<>();
        try {
            try (final NetworkStats summedDeviceStats = querySummedDeviceStats(from, currentBoot)) {
                if (summedDeviceStats != null) {
                    buckets = toSyntheticBuckets(summedDeviceStats);
                }
            }
        } catch (Exception e) {
            Logger.reportError("DataUsageAndroid", e);
        }
        return buckets;
    }

    /**
     * fromBoot and delta are passed straight through as the from and currentBoot bounds of
     * getSyntheticBuckets; the result holds one merged bucket per uid.
     */
    public List<NetworkBucket> getMergedDeviceBuckets(long fromBoot, long delta) {
        return mergeBuckets(getSyntheticBuckets(fromBoot, delta));
    }

    /**
     * Each uid group becomes one bucket. Its start and end timestamps are copied from the group's
     * first bucket, not widened over the group. Rx and tx are summed, synthetic is true if any
     * member was, and roaming and state are set to -1 rather than taken from a member. Example:
     * uid 1000 buckets with rx 10 and 5 and tx 2 and 3 give one bucket with rx 15 and tx 5. Result
     * order follows the map returned by groupByUid.
     */
    static List<NetworkBucket> mergeBuckets(List<NetworkBucket> appBuckets) {
        final List<NetworkBucket> result = new ArrayList<>();
        final Map<Integer, List<NetworkBucket>> groups = AppUsageWriter.groupByUid(appBuckets);
        for (final List<NetworkBucket> buckets : groups.values()) {
            // Skips empty groups, which would otherwise fail on get(0).
            if (!buckets.isEmpty()) {
                int uid = buckets.get(0).getUid();
                long from = buckets.get(0).getStartTs();
                long to = buckets.get(0).getEndTs();
                long rx = 0;
                long tx = 0;
                boolean synthetic = false;
                for (NetworkBucket bucket : buckets) {
                    rx += bucket.getRxBytes();
                    tx += bucket.getTxBytes();
                    synthetic |= bucket.synthetic;
                }
                result.add(new NetworkBucket(uid, from, to, rx, tx, -1, -1, synthetic));
            }
        }
        return result;
    }

    /**
     * Closes the stats after reading, unlike toSyntheticBuckets. A null input returns an immutable
     * empty list, so callers must not add to it.
     */
    private static List<NetworkBucket> toBuckets(NetworkStats networkStats) {
        if (networkStats != null) {
            List<NetworkBucket> result = new ArrayList<>(64);
            // One Bucket is overwritten by every getNextBucket call, so fromBucket must copy its
            // values before the next call.
            Bucket bucket = new Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                result.add(NetworkBucket.fromBucket(bucket));
            }
            networkStats.close();
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Leaves the stats open; the callers' try-with-resources blocks close them.
     */
    private static List<NetworkBucket> toSyntheticBuckets(NetworkStats networkStats) {
        if (networkStats != null) {
            List<NetworkBucket> result = new ArrayList<>(64);
            Bucket bucket = new Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                result.add(NetworkBucket.fromSyntheticBucket(bucket));
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Same flow as getSyntheticBuckets, but over per-app summed stats for the given subscriber id.
     */
    public List<NetworkBucket> getSyntheticAppBuckets(long from, long currentBoot, String subscriberId) {
        List<NetworkBucket> buckets = new ArrayList<>();
        try {
            try (final NetworkStats summedAppStats = querySummedAppStats(from, currentBoot, subscriberId)) {
                if (summedAppStats != null) {
                    buckets = toSyntheticBuckets(summedAppStats);
                }
            }
        } catch (Exception e) {
            Logger.reportError("DataUsageAndroid", e);
        }
        return buckets;
    }

    /**
     * Adds a display flag to a plain bucket; roaming and state stay 0 and synthetic stays false.
     * displayOn is not part of equals or hashCode, so two display buckets that differ only in that
     * flag compare equal.
     */
    public static class DisplayBucket extends NetworkBucket {
        private final boolean displayOn;

        public DisplayBucket(final int uid, final long from, final long to, final long rxBytes, final long txBytes, boolean displayOn) {
            super(uid, from, to, rxBytes, txBytes);
            this.displayOn = displayOn;
        }

        /**
         * Writes displayOn in place of the base class's roaming, state and synthetic keys.
         */
        @Override
        public void writeTo(final JsonBuilder writer) {
            writer.putLong("rx", super.rxBytes)
                    .putLong("tx", super.txBytes)
                    .putTimestamp("startTs", super.startTs)
                    .putTimestamp("endTs", super.endTs)
                    .putBoolean("displayOn", displayOn);
        }
    }

    /**
     * Defaults of -1 for uid and the timestamps mark values never set, as in createEmpty and
     * sumBuckets results.
     */
    public static class NetworkBucket implements Reportable {
        private long rxBytes = 0L;
        private long txBytes = 0L;
        private int uid = -1;
        private long startTs = -1L;
        private long endTs = -1L;

        private int roaming = 0;

        private int state = 0;
        private boolean synthetic = false;

        /**
         * Private, so empty instances come only from createEmpty and the factory methods, which
         * fill the fields directly.
         */
        private NetworkBucket() {
            super();
        }

        public NetworkBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes) {
            super();
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.uid = uid;
            this.startTs = startTs;
            this.endTs = endTs;
        }

        public NetworkBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes, int roaming, int state) {
            this(uid, startTs, endTs, rxBytes, txBytes);
            this.roaming = roaming;
            this.state = state;
        }

        public NetworkBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes, int roaming, int state, boolean synth) {
            this(uid, startTs, endTs, rxBytes, txBytes, roaming, state);
            this.synthetic = synth;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public int getUid() {
            return uid;
        }

        public long getStartTs() {
            return startTs;
        }

        public long getEndTs() {
            return endTs;
        }

        public int getRoaming() {
            return roaming;
        }

        public int getState() {
            return state;
        }

        public boolean isSynthetic() {
            return synthetic;
        }

        public static NetworkBucket createEmpty() {
            return new NetworkBucket();
        }

        /**
         * Compares the exact class, so a DisplayBucket never equals a plain NetworkBucket.
         * synthetic is left out, so a synthetic bucket and a read bucket with the same values are
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NetworkBucket that = (NetworkBucket) o;
            return (rxBytes == that.rxBytes) && (txBytes == that.txBytes) && uid == that.uid && startTs == that.startTs && endTs == that.endTs && roaming == that.roaming && state == that.state;
        }

        @Override
        public int hashCode() {
            // Hashes the same seven fields that equals compares, so equal buckets share a hash.
            return Objects.hash(rxBytes, txBytes, uid, startTs, endTs, roaming, state);
        }

        /**
         * Copies every value out of the reused platform Bucket. Roaming and state are read only on
         * Android N or later and otherwise stay 0.
         */
        public static NetworkBucket fromBucket(final NetworkStats.Bucket bucket) {
            NetworkBucket result = new NetworkBucket();
            result.rxBytes = bucket.getRxBytes();
            result.txBytes = bucket.getTxBytes();
            result.uid = bucket.getUid();
            result.startTs = bucket.getStartTimeStamp();
            result.endTs = bucket.getEndTimeStamp();
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
                result.roaming = bucket.getRoaming();
                result.state = bucket.getState();
            }
            return result;
        }

        /**
         * Same as fromBucket but marks the result synthetic.
         */
        public static NetworkBucket fromSyntheticBucket(final Bucket bucket) {
            NetworkBucket result = new NetworkBucket();
            result.rxBytes = bucket.getRxBytes();
            result.txBytes = bucket.getTxBytes();
            result.uid = bucket.getUid();
            result.startTs = bucket.getStartTimeStamp();
            result.endTs = bucket.getEndTimeStamp();
            result.synthetic = true;
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
                result.roaming = bucket.getRoaming();
                result.state = bucket.getState();
            }
            return result;
        }

        @Override
        public void writeTo(final JsonBuilder writer) {
            // Emits every field except uid.
            writer.putLong("rx", rxBytes)
                    .putLong("tx", txBytes)
                    .putTimestamp("startTs", startTs)
                    .putTimestamp("endTs", endTs)
                    .putInt("roaming", roaming)
                    .putInt("state", state)
                    .putBoolean("synthetic", synthetic);
        }
    }
}
