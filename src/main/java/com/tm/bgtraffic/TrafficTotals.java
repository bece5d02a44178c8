/*
 * Pairs received and sent byte counts and compares them by their sum.
 */
package com.tm.bgtraffic;

public class TrafficTotals {
    int rxBytes;
    int txBytes;

    boolean exceeds(TrafficTotals trafficSample) {
        return rxBytes + txBytes > trafficSample.rxBytes+trafficSample.txBytes;
    }
}
