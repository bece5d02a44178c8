/*
 * Holds a timestamp and an MMTel capabilities object, and writes both to a report, the
 * capabilities in their toString form.
 */
package com.tm.monitoring.ims

import android.telephony.ims.feature.MmTelFeature
import com.tm.message.JsonBuilder
import com.tm.message.Reportable

internal data class ImsCapabilitiesStatus(
    private val ts: Long,
    private val capabilities: MmTelFeature.MmTelCapabilities,
) : Reportable {
    override fun writeTo(message: JsonBuilder) {
        message.putTimestamp("ts", ts)
            .putString("caps", "$capabilities")
    }
}
