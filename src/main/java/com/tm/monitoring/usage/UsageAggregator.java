/*
 * Builds a per-day usage series from the monitor's traffic records and lets callers read and
 * combine it. buildSeries first lays out one bucket per day of the span. It then sends each
 * in-span record through alignRecord, which may round its value with a TimeAligner, and through
 * addRecord, which finds or appends the record's day bucket and adds the value to a sent or
 * received total. selectCounter and mergeRange then read those buckets by call direction or by
 * date range.
 */
package com.tm.monitoring.usage;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficRecord;
import com.tm.quota.VoicePlan;
import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsageAggregator {
    /**
     * Buckets are laid out before any records are read. A span from 10:00 on day D to 09:00 on day
     * D+2 gives buckets for D, D+1 and D+2, because each midnight is compared with the end.
     * Records are kept when their timestamp lies within the span, both ends included.
     */
    public List<UsageAggregator.Bucket> buildSeries(TimeSpan timeSpan, TimeAligner aligner) {
        ArrayList buckets = new ArrayList();
        long start = DateUtil.getStartOfDay(timeSpan.getStart());

        while (start < timeSpan.getEnd()) {
            UsageAggregator.Bucket bucket = new UsageAggregator.Bucket();
            // Each step adds 24 hours and goes through getStartOfDay again, so every start stays
            // on a day boundary as DateUtil computes it.
            bucket.start = DateUtil.getStartOfDay(start);
            buckets.add(bucket);
            start += 86400000L;
        }

        // With no monitor or no records, the list holds only the empty day buckets.
        Monitor monitor = Monitor.getInstance();
        if (monitor != null) {
            TrafficRecord[] records = monitor.getTrafficRecords();
            if (records != null && records.length > 0) {
                TrafficRecord[] recordArray = records;
                int count = records.length;

                for (int i = 0; i < count; ++i) {
                    TrafficRecord t = recordArray[i];
                    if (t.timestamp >= timeSpan.getStart() && t.timestamp <= timeSpan.getEnd()) {
                        this.addRecord(buckets, this.alignRecord(t, aligner));
                    }
                }
            }
        }

        return buckets;
    }

    private TrafficRecord alignRecord(TrafficRecord ts, TimeAligner aligner) {
        // Only records with direction 0 and type 1 are rounded, and only when an aligner is given;
        // for example, base 60 and step 60 turn 61 into 120. The record passed in is changed in
        // place and returned.
        if (ts.getDirection() == 0 && aligner != null && ts.getType() == 1) {
            long value = (long) ts.getValue();
            long alignedValue = aligner.alignUp(value);
            // The aligned value is narrowed to int and stored as the value.
            ts.setValue((int) alignedValue);
        }

        return ts;
    }

    /**
     * A record whose day has no bucket gets a new bucket appended at the end of the list, so
     * buckets are not always in day order. This happens, for example, when the span ends exactly
     * at midnight and a record's timestamp equals that end.
     */
    private void addRecord(List<UsageAggregator.Bucket> buckets, TrafficRecord ts) {
        if (!buckets.isEmpty()) {
            UsageAggregator.Bucket bucket = this.findBucket(buckets, ts.timestamp);
            if (bucket != null) {
                this.accumulate(ts, bucket);
            } else {
                this.addNewBucket(buckets, ts);
            }
        } else {
            this.addNewBucket(buckets, ts);
        }

    }

    /**
     * Scans in list order and returns the first bucket whose start equals the timestamp's day
     * start, or null when none does.
     */
    private UsageAggregator.Bucket findBucket(List<UsageAggregator.Bucket> buckets, long timestamp) {
        long start = DateUtil.getStartOfDay(timestamp);
        Iterator iterator = buckets.iterator();

        UsageAggregator.Bucket bucket;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            bucket = (UsageAggregator.Bucket) iterator.next();
        } while (bucket.start != start);

        return bucket;
    }

    private void addNewBucket(List<UsageAggregator.Bucket> buckets, TrafficRecord ts) {
        UsageAggregator.Bucket bucket = new UsageAggregator.Bucket();
        bucket.start = DateUtil.getStartOfDay(ts.timestamp);
        this.accumulate(ts, bucket);
        buckets.add(bucket);
    }

    private void accumulate(TrafficRecord ts, UsageAggregator.Bucket bucket) {
        // Direction 1 goes to primary and every other direction to secondary; type 0 adds to sent,
        // type 1 to received, and any other type is ignored.
        TrafficCounter counter = ts.direction == 1 ? bucket.primary : bucket.secondary;
        switch (ts.type) {
            case 0:
                counter.sent += (long) ts.getValue();
                break;
            case 1:
                counter.received += (long) ts.getValue();
        }

    }

    /**
     * MT returns the primary counter and MO the secondary. For any other direction, including
     * null, the secondary totals are added into the primary counter, which is changed in place, so
     * each such call adds them again.
     */
    public TrafficCounter selectCounter(UsageAggregator.Bucket bucket, VoicePlan.CallDirection callDirection) {
        TrafficCounter mt = bucket.secondary;
        TrafficCounter mo = bucket.primary;
        if (callDirection == VoicePlan.CallDirection.MT) {
            return mo;
        } else if (callDirection == VoicePlan.CallDirection.MO) {
            return mt;
        } else {
            mo.add(mt);
            return mo;
        }
    }

    /**
     * Both bounds are inclusive and are compared with each bucket's start. The result's start is
     * the first matched bucket's start in list order, and its end is the last matched bucket's
     * start. count starts at 1 and rises by one per merge, so three matched buckets give a count
     * of 4, while a null list or no match gives an empty result with count 1.
     */
    public UsageAggregator.Bucket mergeRange(List<UsageAggregator.Bucket> buckets, long start, long end) {
        UsageAggregator.Bucket result = new UsageAggregator.Bucket();
        if (buckets != null) {
            Iterator iterator = buckets.iterator();

            while (iterator.hasNext()) {
                UsageAggregator.Bucket b = (UsageAggregator.Bucket) iterator.next();
                if (b.start >= start && b.start <= end) {
                    result.merge(b);
                }
            }
        }

        return result;
    }

    /**
     * Holds one day's totals; start is that day's start, and end and count change only through
     * merge.
     */
    public static class Bucket {
        long start = 0L;
        long end = 0L;
        long count = 1L;
        TrafficCounter primary = new TrafficCounter();
        TrafficCounter secondary = new TrafficCounter();

        public Bucket() {
        }

        public TrafficCounter getPrimary() {
            return this.primary;
        }

        public TrafficCounter getSecondary() {
            return this.secondary;
        }

        public long getStart() {
            return this.start;
        }

        public void merge(UsageAggregator.Bucket other) {
            // A start of 0 marks a bucket that has not taken a start yet, so only the first merged
            // bucket sets it.
            if (this.start == 0L) {
                this.start = other.start;
            }

            this.primary.add(other.primary);
            this.secondary.add(other.secondary);
            this.end = other.start;
            ++this.count;
        }
    }
}
