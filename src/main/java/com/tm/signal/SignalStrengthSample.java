/*
 * Value holder for one signal strength reading of a cell, with a timestamp and a count; the
 * no-argument constructor leaves every field at zero, and toString shows the timestamp as a
 * formatted date.
 */
package com.tm.signal;

import com.tm.timeutil.DateUtil;

public class SignalStrengthSample {
    private long timestamp = 0;
    private int cellId = 0;
    private int count = 0;
    private int strength = 0;

    public SignalStrengthSample() {
    }

    public SignalStrengthSample(long timestamp, int cellId, int signalStrength, int count) {
        super();
        this.timestamp = timestamp;
        this.cellId = cellId;
        this.count = count;
        this.strength = signalStrength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCellId() {
        return cellId;
    }

    public int getCount() {
        return count;
    }

    public int getStrength() {
        return strength;
    }

    @Override
    public String toString() {
        return "Date: " + DateUtil.formatDateTime(timestamp) + " id: " + cellId + " strength: " + strength + " count: " + count;
    }
}
