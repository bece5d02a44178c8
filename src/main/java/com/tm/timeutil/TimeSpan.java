package com.tm.timeutil;

/**
 * A time range in epoch milliseconds, from start to end.
 */
public final class TimeSpan {

    private final long start;
    private final long end;

    /**
     * Start and end are not checked against each other, so of() can hold an end before its start.
     */
    private TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @param days number of days back from today; 0 is today only
     * @return the span from midnight at the start of that day up to now
     */
    public static TimeSpan ofDaysAgo(int days) {
        // The end is read after the start, so the span runs up to the moment of this call.
        return new TimeSpan(DateUtil.getDaysAgoStart(days), System.currentTimeMillis());
    }

    /**
     * @return the span from start to end, as given
     */
    public static TimeSpan of(long start, long end) {
        return new TimeSpan(start, end);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
