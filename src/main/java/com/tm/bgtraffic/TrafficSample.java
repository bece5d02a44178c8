package com.tm.bgtraffic;

import com.tm.message.JsonBuilder;
import com.tm.radio.CellLocationInfo;

import java.util.HashMap;

/**
 * Device-wide byte counters at one point in time, with the network and device state they were
 * read in. Fields that a producer does not fill keep their defaults.
 */
class TrafficSample {
    long timestamp;
    long rxBytes;
    long txBytes;

    /**
     * Per-UID counters keyed by UID; null unless the producer samples apps.
     */
    HashMap<Integer, AppTrafficSample> appSamples;

    boolean mobileNetwork;
    boolean roaming;
    CellLocationInfo cellInfo;
    String networkId;
    String networkLabel;
    int dataState;
    int cellCount;

    JsonBuilder signalReport;
    long signalTime;
    JsonBuilder report;

    int audioState;
    /**
     * null when the screen state is unknown.
     */
    Boolean screenOn;
}
