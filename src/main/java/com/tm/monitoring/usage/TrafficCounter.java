/*
 * Holds received and sent totals as longs; add sums another counter's totals into this one.
 */
package com.tm.monitoring.usage;

public class TrafficCounter {
    long received = 0L;
    long sent = 0L;

    public long getReceived() {
        return this.received;
    }

    public void add(TrafficCounter other) {
        this.received += other.received;
        this.sent += other.sent;
    }
}
