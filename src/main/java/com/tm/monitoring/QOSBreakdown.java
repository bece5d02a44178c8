package com.tm.monitoring;

/**
 * The connection test counts of one time span in the layout of QosReporter.getBreakdown: groups
 * 0, 1 and 2 with mode 0, then the same groups with mode 1.
 */
public class QOSBreakdown {
    /**
     * Six entries in the layout above; the array is kept as given, not copied.
     */
    private final int[] counts;

    public QOSBreakdown(final int[] counts) {
        this.counts = counts;
    }

    public int[] getCounts() {
        return counts;
    }
}
