/*
 * Turns service-state transitions into tickets stored as monitor metadata. Each trace owns one
 * instance, which registers itself as a tagged message when constructed. recordTransition
 * classifies the change from the previous state to the current one, and shouldIssueTicket filters
 * it. A ticket that passes is wrapped as JSON under its type's tag together with an environment
 * report. The instance produces no dump output.
 */
package com.tm.servicestate

import android.telephony.ServiceState
import com.tm.connectivity.SystemStats
import com.tm.message.JsonBuilder
import com.tm.monitoring.EventBuilder
import com.tm.monitoring.TaggedMessage
import com.tm.monitoring.Monitor
import com.tm.qos.ServiceStateInfo

class ServiceStateTickets : TaggedMessage {

    init {
        Monitor.getInstance().addMessage(this)
    }

    fun recordTransition(
        timestamp: Long,
        subscriptionId: Int,
        currentServiceState: ServiceStateInfo,
        lastKnownServiceState: ServiceStateInfo,
        lastTicketTime: Long
    ) {
        val ticketType =
            TicketType.fromStateChange(lastKnownServiceState.state, currentServiceState.state)
        if (shouldIssueTicket(ticketType, lastTicketTime)) {
            sendMessage(
                buildTicketMessage(
                    ticketType,
                    subscriptionId,
                    timestamp
                )
            )
        }
    }

    /**
     * Loss and limited-service tickets are always issued, and UNKNOWN never is. A regain needs at
     * least 15000 ms since lastTicketTime. With a loss marked at elapsed 100000 ms, a regain at
     * 110000 ms gives 10000 and is dropped, while one at 120000 ms gives 20000 and is sent. When
     * no loss was marked, getLastTimestamp returns the current elapsed time, so the difference is
     * near zero and no regain ticket is issued.
     */
    fun shouldIssueTicket(ticketType: TicketType, lastTicketTime: Long): Boolean {
        if (ticketType == TicketType.FULL_SERVICE) {
            // This difference is measured against SystemStats.getElapsedRealtime(), which is the same
            // source that markTime uses to set lastTicketTime.
            if (SystemStats.getElapsedRealtime() - lastTicketTime >= MIN_STABLE_STATE_DURATION) {
                return true
            }
        } else if (ticketType != TicketType.UNKNOWN) {
            return true
        }
        return false
    }

    private fun buildTicketMessage(
        ticketType: TicketType,
        subscriptionId: Int,
        timestamp: Long
    ): JsonBuilder {
        // The result is an object whose single key is the ticket tag. That key maps to the dt
        // timestamp and subId, merged with the environment report.
        val message = JsonBuilder()
        val ticket = JsonBuilder()
            .putTimestamp("dt", timestamp)
            .putInt("subId", subscriptionId)
        val info = EventBuilder.buildReport(
            EventBuilder.EnvironmentMode.INIT,
            SystemStats.getCurrentTimeMillis()
        )
        return message.putObject(ticketType.tag, ticket.merge(info))
    }

    private fun sendMessage(message: JsonBuilder) {
        Monitor.getInstance().storeMetadata(tag, message.toString())
    }

    override fun getTag(): String {
        return TAG
    }

    override fun getVersion(): String {
        return "v{1}"
    }

    override fun getDumpable(): TaggedMessage.Dumpable? {
        return NullOutput
    }

    enum class TicketType(val tag: String) {
        FULL_SERVICE_LOSS("FSL"),
        LIMITED_NO_SERVICE("LNS"),
        FULL_SERVICE("FS"),
        UNKNOWN("UNKNOWN");

        companion object {
            /**
             * Reaching OUT_OF_SERVICE from IN_SERVICE, EMERGENCY_ONLY or OUT_OF_SERVICE counts as
             * a loss. Reaching EMERGENCY_ONLY from any of those three counts as limited service.
             * Reaching IN_SERVICE from OUT_OF_SERVICE or EMERGENCY_ONLY counts as a regain. Every
             * other pair, such as IN_SERVICE to IN_SERVICE or anything involving power-off, is
             * UNKNOWN.
             */
            fun fromStateChange(lastState: Int, currentState: Int): TicketType {
                if (currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_IN_SERVICE
                    || currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_EMERGENCY_ONLY
                    || currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_OUT_OF_SERVICE
                ) {
                    return FULL_SERVICE_LOSS
                } else if (currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_OUT_OF_SERVICE
                    || currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_IN_SERVICE
                    || currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_EMERGENCY_ONLY
                ) {
                    return LIMITED_NO_SERVICE
                } else if (currentState == ServiceState.STATE_IN_SERVICE
                    && (lastState == ServiceState.STATE_OUT_OF_SERVICE || lastState == ServiceState.STATE_EMERGENCY_ONLY)
                ) {
                    return FULL_SERVICE
                }
                return UNKNOWN
            }
        }

    }

    private object NullOutput : TaggedMessage.Dumpable {
        override fun dump(): StringBuilder? {
            return null
        }
    }

    companion object {
        const val TAG = "ServiceStateTickets"
        private const val MIN_STABLE_STATE_DURATION = 1000 * 15L //15s
    }
}
