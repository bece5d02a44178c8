/*
 * Wraps one IMS disconnect reason with its timestamp and subscription id, and writes them to a
 * report with the reason's code, extra code and extra message.
 */
package com.tm.monitoring.ims

import android.telephony.ims.ImsReasonInfo
import com.tm.message.JsonBuilder
import com.tm.message.Reportable

internal data class ImsDisconnectCause(
    private val ts: Long,
    private val imsReasonInfo: ImsReasonInfo,
    private val subscriptionId: Int,
) : Reportable {

    override fun writeTo(message: JsonBuilder) {
        message.putTimestamp("ts", ts)
            .putInt("subId", subscriptionId)
            .putInt("code", imsReasonInfo.code)
            .putInt("extraCode", imsReasonInfo.extraCode)
            .putString("extraMsg", imsReasonInfo.extraMessage)
    }

}
