/*
 * Wraps a single byte count in an immutable value object.
 */
package com.ixvoza.netperform.data;

public class DataUsage {
    private final long usageBytes;

    /**
     * Package-private, so only code in this package can create instances.
     */
    DataUsage(long usageBytes) {
        this.usageBytes = usageBytes;
    }

    /**
     *
     * @return Usage in Bytes
     */
    public long getUsageBytes() {
        return usageBytes;
    }
}
