/*
 * Records one IMS registration callback as a report entry: the kind of event, when it happened,
 * the transport type and, optionally, the reason info. The primary constructor takes an explicit
 * timestamp, while the three secondary ones differ only in whether they receive a transport type,
 * a reason or both. writeTo always emits ts, type and transportType, then adds the reason fields
 * only when a reason is present.
 */
package com.tm.monitoring.ims

import android.telephony.ims.ImsReasonInfo
import com.tm.connectivity.SystemStats
import com.tm.message.JsonBuilder
import com.tm.message.Reportable

internal data class ImsRegistrationEvent(
    private val eventType: RegistrationEventType,
    private val ts: Long,
    private val imsTransportType: Int,
    private val imsReasonInfo: ImsReasonInfo?,
) : Reportable {
    /**
     * writeTo emits this numeric code rather than the enum name, so ON_UNREGISTERED appears in the
     * report as 2.
     */
    enum class RegistrationEventType(val code: Int) {
        ON_REGISTERED(0),
        ON_REGISTERING(1),
        ON_UNREGISTERED(2),
        ON_TECHNOLOGY_CHANGE_FAILED(3)
    }

    /**
     * The secondary constructors all stamp the event with the current time.
     */
    constructor(eventType: RegistrationEventType, imsTransportType: Int) : this(
        eventType = eventType,
        ts = SystemStats.getCurrentTimeMillis(),
        imsTransportType = imsTransportType,
        imsReasonInfo = null
    )

    /**
     * No transport type is given here, so -1 is written under transportType instead.
     */
    constructor(eventType: RegistrationEventType, imsReasonInfo: ImsReasonInfo) : this(
        eventType = eventType,
        ts = SystemStats.getCurrentTimeMillis(),
        imsTransportType = -1,
        imsReasonInfo = imsReasonInfo
    )

    constructor(
        eventType: RegistrationEventType,
        imsTransportType: Int,
        imsReasonInfo: ImsReasonInfo,
    ) : this(
        eventType = eventType,
        ts = SystemStats.getCurrentTimeMillis(),
        imsTransportType = imsTransportType,
        imsReasonInfo = imsReasonInfo
    )

    override fun writeTo(message: JsonBuilder) {
        message.putTimestamp("ts", ts)
            .putInt("type", eventType.code)
            .putInt("transportType", imsTransportType)
        imsReasonInfo?.let {
            message.putInt("code", it.code)
                .putInt("extraCode", it.extraCode)
                .putString("extraMsg", it.extraMessage)
        }
    }
}
