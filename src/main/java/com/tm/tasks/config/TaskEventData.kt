package com.tm.tasks.config

/**
 * Rule of an event task: which event it reacts to, the limits before it fires and when its
 * notification may be delivered.
 *
 * eventId: code of the TmEvent type as a string
 * startHour, endHour: hours of the day the event may be delivered in
 * delayMinutes: minimum delay before delivery
 * retransmitInterval: seconds until a time event is sent again, 0 for none
 * tmEventLimit, roEventLimit: event counts before the event fires and before the task is done
 * minCallDuration, maxCallDuration, maxCallTimespan: bounds of a redial event
 */
data class TaskEventData(
        val eventId: String = "",
        val startHour: Int = 0,
        val endHour: Int = 24,
        val delayMinutes: Int = 0,
        val retransmitInterval: Int = 0,
        val tmEventLimit: Int = 0,
        val roEventLimit: Int = 0,
        val minCallDuration: Int = 0,
        val maxCallDuration: Int = Int.MAX_VALUE,
        val maxCallTimespan: Int = Int.MAX_VALUE
)
