/*
 * Serializes one service event into a JSON message. The event code, wall-clock timestamp, elapsed
 * realtime and uptime are always written under short keys. The extra text is written only when it
 * is not blank.
 */
package com.tm.network

import com.tm.message.JsonBuilder
import com.tm.message.Reportable
import com.tm.network.ServiceTraceController.ServiceEventType

class ServiceEventMessage(
    private val eventType: ServiceEventType,
    private val timestamp: Long,
    private val realTime: Long,
    private val uptime: Long,
    private val extra: String
) : Reportable {

    override fun writeTo(message: JsonBuilder) {
        message
            .putInt(KEY_TYPE, eventType.code)
            .putTimestamp(KEY_TIMESTAMP, timestamp)
            .putLong(KEY_REALTIME, realTime)
            .putLong(KEY_UPTIME, uptime)

        // A blank extra string, such as the default from trace, leaves the key out entirely.
        if (extra.isNotBlank()) {
            message.putString(KEY_EXTRA, extra)
        }
    }

    companion object {
        private const val KEY_TYPE = "t"
        private const val KEY_TIMESTAMP = "ts"
        private const val KEY_REALTIME = "rt"
        private const val KEY_UPTIME = "ut"
        private const val KEY_EXTRA = "xtr"
    }
}
