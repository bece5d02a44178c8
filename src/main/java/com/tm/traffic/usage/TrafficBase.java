/*
 * Holds four byte counters, receive and transmit for both roaming and home traffic. Subclasses and
 * same-package code update them through addTraffic or read them directly. clone gives an
 * independent copy because every field is a primitive.
 */
package com.tm.traffic.usage;

import com.tm.consent.ByteFormat;
import com.tm.consent.Logger;

/**
 * RX/TX byte counters split by roaming and home traffic.
 */

public class TrafficBase implements Cloneable {
    protected long roamingRx;
    protected long roamingTx;
    protected long homeRx;
    protected long homeTx;

    /**
     * On CloneNotSupportedException it logs a warning and returns null, so callers must allow for
     * a null copy.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            Logger.logWarning("RO.DataTrace", this.getClass().getSimpleName() + ".clone() failed: " + e.getMessage());
            return null;
        }
    }

    public TrafficBase() {
        this.roamingRx = 0L;
        this.roamingTx = 0L;
        this.homeRx = 0L;
        this.homeTx = 0L;
    }

    public TrafficBase(long roamingRx, long roamingTx, long homeRx, long homeTx) {
        this.roamingRx = roamingRx;
        this.roamingTx = roamingTx;
        this.homeRx = homeRx;
        this.homeTx = homeTx;
    }

    /**
     * Any nonzero counter counts, including negative values.
     */
    protected boolean hasAnyBytes() {
        return roamingRx != 0 || roamingTx != 0 || homeRx != 0 || homeTx != 0;
    }

    /**
     * Routes both deltas to one pair: roaming true adds to roamingRx/roamingTx, false to
     * homeRx/homeTx. Example: addTraffic(100, 40, false) on a new instance gives home 100/40 and
     * roaming 0/0.
     */
    protected void addTraffic(long rxDelta, long txDelta, boolean roaming) {
        if (roaming) {
            this.roamingRx += rxDelta;
            this.roamingTx += txDelta;
        } else {
            this.homeRx += rxDelta;
            this.homeTx += txDelta;
        }
    }

    /**
     * Formats as home rx/tx, two spaces, then roaming rx/tx, each as an integer byte string.
     */
    @Override
    public String toString() {
        return ByteFormat.formatBytes(this.homeRx, ByteFormat.NumberStyle.INTEGER) + "/" + ByteFormat.formatBytes(this.homeTx, ByteFormat.NumberStyle.INTEGER) + "  " + ByteFormat.formatBytes(this.roamingRx, ByteFormat.NumberStyle.INTEGER) + "/" + ByteFormat.formatBytes(this.roamingTx, ByteFormat.NumberStyle.INTEGER);
    }
}
