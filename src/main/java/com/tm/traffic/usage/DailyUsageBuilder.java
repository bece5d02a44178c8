package com.tm.traffic.usage;

import android.app.usage.NetworkStats;

import com.tm.netperform.util.aggregation.Aggregator;
import com.tm.netperform.util.aggregation.DayKey;
import com.tm.netperform.util.aggregation.AggregationKey;
import com.tm.netperform.util.aggregation.KeyType;
import com.tm.timeutil.DateUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Aggregates raw network buckets into per-day usage totals.
 *
 */
public class DailyUsageBuilder {

    /**
     * Aggregated usage for a single day.
     */
    public static class DailyUsage {

        /**
         * Timestamp of the day.
         */
        public long dayTimestamp;

        /**
         * End-of-day timestamp derived from {@link #dayTimestamp}.
         */
        public long dayLabel;

        /**
         * Non-roaming RX bytes.
         */
        public long rxBytes;

        /**
         * Non-roaming TX bytes.
         */
        public long txBytes;

        /**
         * Roaming RX bytes.
         */
        public long roamingRx;

        /**
         * Roaming TX bytes.
         */
        public long roamingTx;

        DailyUsage() {
        }
    }

    /**
     * Builds per-day usage aggregation from raw network buckets.
     *
     * <p>Daily totals are separated by roaming and non-roaming traffic.</p>
     *
     * @param buckets raw network buckets
     * @return mapping of day timestamp → aggregated usage
     */
    public static Map<Long, DailyUsage> buildDailyUsage(final List<NetworkUsageReader.NetworkBucket> buckets) {
        // A TreeMap keeps the days in ascending timestamp order for iteration.
        Map<Long, DailyUsage> result = new TreeMap<>();

        Aggregator aggregator = new Aggregator<>(new Aggregator.KeyExtractor<NetworkUsageReader.NetworkBucket>() {
            @Override
            public AggregationKey extractKey(NetworkUsageReader.NetworkBucket entry) {
                // Buckets are grouped by the day of their start timestamp only, so a bucket that
                // crosses midnight is counted entirely in its start day.
                return new DayKey(entry.getStartTs());
            }

            @Override
            public KeyType getKeyType() {
                return KeyType.DAY;
            }
        });

        aggregator.addAll(buckets);

        for (Map.Entry entry : (Set<Map.Entry>) aggregator.getGroups().entrySet()) {
            DailyUsage usage = new DailyUsage();
            usage.dayTimestamp = ((DayKey) entry.getKey()).getValue();
            usage.dayLabel = DateUtil.getEndOfDay(usage.dayTimestamp);

            for (NetworkUsageReader.NetworkBucket bucket : (List<NetworkUsageReader.NetworkBucket>) entry.getValue()) {
                // Anything other than ROAMING_YES is counted as non-roaming, including the default
                // roaming value 0 used when a bucket has no roaming state.
                if (bucket.getRoaming() == NetworkStats.Bucket.ROAMING_YES) {
                    usage.roamingRx += bucket.getRxBytes();
                    usage.roamingTx += bucket.getTxBytes();
                } else {
                    usage.rxBytes += bucket.getRxBytes();
                    usage.txBytes += bucket.getTxBytes();
                }
            }

            // A DayKey should map to a single group, so each key is expected to be put only once.
            result.put(usage.dayTimestamp, usage);
        }

        return result;
    }
}
