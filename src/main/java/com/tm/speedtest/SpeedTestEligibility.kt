/*
 * Decides whether a speed test may run against a server, given the current network and the test
 * settings, and returns the first matching SkipReason or NONE. The checks in evaluateSkipReason
 * run in a fixed order. A missing server URL therefore outranks any network restriction. On Wi-Fi
 * with Wi-Fi runs disallowed, the result is CANNOT_RUN_IN_WIFI even if mobile runs are also
 * disallowed.
 */
package com.tm.speedtest

import com.tm.connectivity.NetworkUtil
import com.tm.speedtest.server.ServerEntry
import com.ixvoza.netperform.speedtest.SpeedTestListener.SkipReason

object SpeedTestEligibility {

    @JvmStatic
    fun evaluateSkipReason(defaultTarget: ServerEntry, stConfiguration: SpeedTestSettings): SkipReason = when {
        isServerUnavailable(defaultTarget) -> SkipReason.SERVER_NOT_AVAILABLE

        isWifiBlocked(stConfiguration) -> SkipReason.CANNOT_RUN_IN_WIFI

        isMobileBlocked(stConfiguration) -> SkipReason.CANNOT_RUN_IN_MOBILE

        isRoamingBlocked(stConfiguration) -> SkipReason.IN_ROAMING

        isMobileNetworkClassBlocked(stConfiguration) -> SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_CLASS

        isMobileNetworkTypeBlocked(stConfiguration) -> SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_TYPE

        else -> SkipReason.NONE
    }

    private fun isServerUnavailable(target: ServerEntry) = !target.hasTargetUrl()

    private fun isWifiBlocked(settings: SpeedTestSettings) =
        NetworkUtil.isWifiConnected() && !settings.isRunWifi

    private fun isMobileBlocked(settings: SpeedTestSettings) =
        NetworkUtil.isDataNetworkAvailable() && !settings.isRunMobile

    private fun isRoamingBlocked(settings: SpeedTestSettings) =
        NetworkUtil.isDataNetworkAvailable() && NetworkUtil.isSimRoaming() && !settings.isRoaming

    /**
     * Excluded classes are compared with the current network type's getGroup value, and excluded
     * subtypes with its getNetworkClass value.
     */
    private fun isMobileNetworkClassBlocked(settings: SpeedTestSettings) = settings.exclNwClasses
        .contains(NetworkUtil.getCurrentNetworkType().getGroup())

    private fun isMobileNetworkTypeBlocked(settings: SpeedTestSettings) = settings.exclNwSubtypes
        .contains(NetworkUtil.getCurrentNetworkType().getNetworkClass())
}
