/*
 * Exposes daily speed-test counters for mobile and Wi-Fi, a speed-test timestamp and the last
 * downlink speed with its timestamp as properties delegated to PreferenceProperty instances, each
 * with its own key and a zero default.
 */
package com.tm.prefs

object SpeedTestPrefs {

    /**
     * Each delegate is private, so callers read and write only through the typed var below it.
     */
    private val mobileCounterPref = PreferenceProperty<Int>("KEY_SPEEDTEST_NUM_MOBILE", 0)
    var dailySpeedTestCounterMobile: Int by mobileCounterPref


    private val wifiCounterPref = PreferenceProperty<Int>("KEY_SPEEDTEST_NUM_WIFI", 0)
    var dailySpeedTestCounterWifi: Int by wifiCounterPref


    private val speedTestTsPref = PreferenceProperty<Long>("KEY_SPEEDTEST_TS", 0L)
    var speedTestTs: Long by speedTestTsPref

    private val lastDownlinkSpeedPref = PreferenceProperty<Long>("KEY_LAST_ST_DL", 0L)
    var lastMeasuredDownlinkSpeed: Long by lastDownlinkSpeedPref

    private val lastDownlinkSpeedTsPref = PreferenceProperty<Long>("KEY_LAST_ST_DL_TS", 0L)
    var lastMeasuredDownlinkSpeedTs: Long by lastDownlinkSpeedTsPref
}
