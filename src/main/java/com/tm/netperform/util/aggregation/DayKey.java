/*
 * Aggregation key for a calendar day: timestamps are reduced to DateUtil's start-of-day value, so
 * any two within the same day give equal keys.
 */
package com.tm.netperform.util.aggregation;

import com.tm.message.JsonBuilder;
import com.tm.timeutil.DateUtil;

public class DayKey implements AggregationKey {

    private long value;

    public DayKey(long millisTimestamp) {
        this.value = DateUtil.getStartOfDay(millisTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (value != ((DayKey) o).value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into an int, matching Long.hashCode.
        return (int) (value ^ (value >>> 32));
    }

    public long getValue() {
        return value;
    }

    @Override
    public void writeTo(JsonBuilder writer) {}
}
