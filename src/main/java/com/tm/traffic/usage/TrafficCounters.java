package com.tm.traffic.usage;

/**
 * Plain RX/TX byte counters.
 */
public class TrafficCounters {
    /**
     * Public and unvalidated, so the values may be negative.
     */
    public long roamingRx;
    public long roamingTx;
    public long homeRx;
    public long homeTx;
}
