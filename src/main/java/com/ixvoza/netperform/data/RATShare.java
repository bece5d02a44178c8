package com.ixvoza.netperform.data;

/**
 * Immutable snapshot of how transferred data was split across radio access technologies at one
 * point in time. Only this package can create it.
 */
public class RATShare {
    private final long timestamp;
    private final double percentage2G;
    private final double percentage3G;
    private final double percentage4G;
    private final double percentage5G;
    private final double percentageWifi;

    /**
     * Values are stored as given; nothing here checks that they lie in a range or that they add up
     * to a whole.
     */
    RATShare(long timestamp, double percentage2G, double percentage3G, double percentage4G, double percentage5G, double percentageWifi) {
        this.timestamp = timestamp;
        this.percentage2G = percentage2G;
        this.percentage3G = percentage3G;
        this.percentage4G = percentage4G;
        this.percentage5G = percentage5G;
        this.percentageWifi = percentageWifi;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the share of data that was either sent or received over 2G (GSM) connection
     *
     * @return the share of data
     */
    public double getPercentage2G() {
        return percentage2G;
    }

    /**
     * Returns the share of data that was either sent or received over 3G (UMTS) connection
     *
     * @return the share of data
     */
    public double getPercentage3G() {
        return percentage3G;
    }

    /**
     * Returns the share of data that was either sent or received over 4G (LTE) connection
     *
     * @return the share of data
     */
    public double getPercentage4G() {
        return percentage4G;
    }

    /**
     * Returns the share of data that was either sent or received over 5G (NR) connection
     *
     * @return the share of data
     */
    public double getPercentage5G() {
        return percentage5G;
    }

    /**
     * Returns the share of data that was either sent or received over any mobile connection
     *
     * @return the sum of the 2G, 3G, 4G and 5G shares
     */
    public double getPercentageMobile() {
        // Derived on every call, never stored. For example, shares of 0.1, 0.2, 0.3 and 0.1 give a
        // mobile share of 0.7, with Wi-Fi kept separate.
        return percentage2G + percentage3G + percentage4G + percentage5G;
    }

    /**
     * Returns the share of data that was either sent or received over Wi-Fi.
     *
     * @return the share of data
     */
    public double getPercentageWifi() {
        return percentageWifi;
    }

    /**
     * Checks if this entity actually contains any data
     *
     * @return true if collected data exists, false otherwise
     */
    public boolean hasData() {
        // Counts as empty only when both the mobile sum and Wi-Fi are zero or below. A single
        // positive share makes it count as data.
        return getPercentageMobile() > 0 || getPercentageWifi() > 0;
    }
}
