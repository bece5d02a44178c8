package com.tm.traffic.usage;

import com.tm.network.TrafficCounter;

/**
 * Traffic of one day, or of a range of days summed up by {@link TrafficDataProvider#sumBetween}.
 */
public class TrafficSummary {
    private final long timestamp;
    private final TrafficCounter mobileTraffic;

    /**
     * @param timestamp     start of the day, or of the summed range
     * @param mobileTraffic the mobile and WiFi counters of the device
     */
    TrafficSummary(final long timestamp, final TrafficCounter mobileTraffic) {
        this.timestamp = timestamp;
        this.mobileTraffic = mobileTraffic;
    }

    long getTimestamp() {
        return timestamp;
    }

    public TrafficCounter getMobileTraffic() {
        return mobileTraffic;
    }
}
