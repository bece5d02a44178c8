/*
 * Holds one UID's traffic reading at a timestamp, with receive and transmit byte counts in
 * mobileBytes and wifiBytes.
 */
package com.tm.bgtraffic;

class AppTrafficSample {
    long timestamp;
    int uid;
    int importance;
    long mobileBytes;
    long wifiBytes;

    AppTrafficSample(long t, int uid, int importance, long mobile, long wifi) {
        this.timestamp = t;
        this.uid = uid;
        this.importance = importance;
        mobileBytes = mobile;
        wifiBytes = wifi;
    }
}
