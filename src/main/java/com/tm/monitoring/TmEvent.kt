/*
 * Pairs an event type with an optional Bundle and gives value equality over both.
 */
package com.tm.monitoring

import android.os.Bundle

class TmEvent(
    val eventType: EventType,
    val bundle: Bundle? = null,
) {

    companion object

    val typeCode: Int
        get() = eventType.getCode()

    enum class EventType(private val code: Int) {
        TIME_EVENT(0),
        REDIALING_EVENT(1);

        fun getCode() = code
    }

    /**
     * Bundle does not override equals, so two events match only when they share one Bundle
     * instance or both have none.
     */
    override fun equals(other: Any?): Boolean = (this === other) || (other is TmEvent
        && eventType == other.eventType && bundle == other.bundle)

    override fun hashCode(): Int = 31 * eventType.hashCode() + (bundle?.hashCode() ?: 0)

    override fun toString(): String = "TMEvent(eventType=$eventType, bundle=$bundle)"
}
