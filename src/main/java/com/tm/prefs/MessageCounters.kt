/*
 * Keeps a 16-bit wrapping message number and success, failed and dropped tallies; each increment
 * method returns the value held before the increment.
 */
package com.tm.prefs

class MessageCounters(
    messageNumber: Int = 0,
    var messagesSuccess: Int = 0,
    var messagesFailed: Int = 0,
    var messagesDropped: Int = 0
) {
    // Message numbers wrap around at 16 bits
    private val MAX_MESSAGE_NUMBER = 0xFFFF

    var messageNumber = messageNumber
        get() = field and MAX_MESSAGE_NUMBER
        set(value) {
            field = value and MAX_MESSAGE_NUMBER
        }

    fun nextMessageNumber(): Int {
        // Post-increment goes through the masking setter, so at 65535 this returns 65535 and
        // stores 0.
        return messageNumber++
    }

    fun incrementMessagesSuccess(): Int {
        return messagesSuccess++
    }

    fun incrementMessagesDropped(): Int {
        return messagesDropped++
    }

    fun incrementMessagesFailed(): Int {
        return messagesFailed++
    }
}
