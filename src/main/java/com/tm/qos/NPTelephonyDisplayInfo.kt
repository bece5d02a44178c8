/*
 * Records a TelephonyDisplayInfo as a Reportable. fromDisplayInfo copies the network type and
 * override network type and stamps the current time, and writeTo emits the three values under ts,
 * networkType and overridingNetworkType.
 */
package com.tm.qos

import android.telephony.TelephonyDisplayInfo
import com.tm.connectivity.SystemStats
import com.tm.message.JsonBuilder
import com.tm.message.Reportable

data class NPTelephonyDisplayInfo(
    val ts: Long = SystemStats.getCurrentTimeMillis(),
    val networkType: Int = -1,
    val overridingNetworkType: Int = -1
) : Reportable {

    override fun writeTo(message: JsonBuilder) {
        message.putTimestamp("ts", ts)
            .putInt("networkType", networkType)
            .putInt("overridingNetworkType", overridingNetworkType)
    }

    companion object {
        fun fromDisplayInfo(displayInfo: TelephonyDisplayInfo): NPTelephonyDisplayInfo {
            return NPTelephonyDisplayInfo(
                networkType = displayInfo.networkType,
                overridingNetworkType = displayInfo.overrideNetworkType
            )
        }
    }
}
