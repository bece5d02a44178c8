/*
 * Follows cellular service state while the SIM is ready and turns chosen transitions between
 * in-service, emergency-only and out-of-service into tagged events (full loss, limited service,
 * full service), which are stored as metadata through Monitor. Each state arrives through the
 * public onServiceStateChanged, the init check or a dump; lastServiceState holds the previous
 * state and lastChangeTs the elapsed-realtime time of the last drop from in-service. Init has to
 * set telephonyManager and lastServiceState before checkServiceStateChange runs, and it registers
 * the listener with Monitor last.
 */
package com.tm.qos

import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.tm.async.Schedulers
import com.tm.connectivity.SystemStats
import com.tm.message.JsonBuilder
import com.tm.monitoring.TaggedMessage
import com.tm.monitoring.Monitor
import com.tm.monitoring.EventBuilder
import com.tm.prefs.PrefsKeys
import com.tm.ims.ServiceRegistry
import com.tm.system.api.TelephonySource
import java.util.concurrent.TimeUnit

class ServiceStateListener(private val tmCoreMediator: Monitor) : TaggedMessage {

    private val telephonyManager: TelephonySource

    /**
     * Starts at 0, so before any drop the 15-second recovery check measures from boot.
     */
    private var lastChangeTs: Long

    /**
     * Previous ServiceState constant, or -1 after a non-ready SIM; seeded from PrefsKeys at
     * startup.
     */
    private var lastServiceState: Int

    override fun getTag(): String {
        return TAG
    }

    override fun getVersion(): String = VERSION

    override fun getDumpable(): TaggedMessage.Dumpable =
        object : TaggedMessage.Dumpable {
            override fun dump(): StringBuilder? {

                // The dump produces no output: it feeds the current state into
                // onServiceStateChanged and returns null.
                val serviceState = telephonyManager.getServiceState().serviceState

                onServiceStateChanged(serviceState)

                return null
            }
        }

    init {
        telephonyManager = ServiceRegistry.getTelephonyApi()
        lastChangeTs = 0L
        lastServiceState = PrefsKeys.getLastServiceState()
        // Reacts at once only if the current state differs from the stored one; e.g. stored
        // in-service and now out-of-service reports a full service loss.
        checkServiceStateChange(lastServiceState)
        tmCoreMediator.addMessage(this)
    }

    companion object {

        private const val TAG = "Ser"
        private const val VERSION = "v{2}"

        internal enum class ServiceEvent(val tag: String) {
            FULL_SERVICE_LOSS("FSL"),
            LIMITED_NO_SERVICE("LNS"),
            FULL_SERVICE("FS")
        }
    }

    private fun checkServiceStateChange(lastServiceState: Int) {
        val serviceState = telephonyManager.getServiceState()
        if (lastServiceState != serviceState.getState()) {
            val internalState = serviceState.serviceState
            onServiceStateChanged(internalState)
        }
    }

    /**
     * Nests a dt timestamp, merged with an INIT environment report taken at build time, under the
     * event's tag key.
     */
    private fun buildMessage(serviceEvent: ServiceEvent, timestamp: Long): JsonBuilder {
        return JsonBuilder().putObject(
            serviceEvent.tag,
            JsonBuilder()
                .putTimestamp("dt", timestamp)
                .merge(
                    EventBuilder.buildReport(
                        EventBuilder.EnvironmentMode.INIT,
                        SystemStats.getCurrentTimeMillis()
                    )
                )
        )
    }

    private fun reportStateChange(serviceEvent: ServiceEvent) {
        sendMessage(buildMessage(serviceEvent, SystemStats.getCurrentTimeMillis()))
    }

    private fun scheduleDelayedReport(serviceEvent: ServiceEvent) {
        // The event time is taken now, but the environment report is built when the message is
        // sent 10 seconds later.
        val timestamp: Long = SystemStats.getCurrentTimeMillis()

        Schedulers.getEventScheduler()
            .schedule(Runnable { sendMessage(buildMessage(serviceEvent, timestamp)) }, 10, TimeUnit.SECONDS)
    }

    fun onServiceStateChanged(serviceState: ServiceState) {
        try {
            // Every transition below is evaluated only while the SIM is ready; any other state resets
            // lastServiceState to -1, so no pair matches on the next call.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                var state: Int = serviceState.getState()
                // lastChangeTs is taken from getElapsedRealtime here and compared against the same
                // source in the recovery branch, so both sides must keep using it.
                if (state == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState == ServiceState.STATE_IN_SERVICE) {
                    lastChangeTs = SystemStats.getElapsedRealtime()
                    reportStateChange(ServiceEvent.FULL_SERVICE_LOSS)
                } else {
                    // Out-of-service to emergency-only is reported after a 10-second delay rather
                    // than at once.
                    if (state == ServiceState.STATE_EMERGENCY_ONLY && lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                        scheduleDelayedReport(ServiceEvent.LIMITED_NO_SERVICE)
                    } else if (state == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
                        reportStateChange(ServiceEvent.FULL_SERVICE_LOSS)
                    } else if (state == ServiceState.STATE_EMERGENCY_ONLY && lastServiceState == ServiceState.STATE_IN_SERVICE) {
                        // A drop from in-service to emergency-only also starts the outage clock
                        // used by the recovery branch.
                        reportStateChange(ServiceEvent.LIMITED_NO_SERVICE)
                        lastChangeTs = SystemStats.getElapsedRealtime()
                    } else if (state == ServiceState.STATE_EMERGENCY_ONLY && lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
                        // Repeated emergency-only or out-of-service states report again on every
                        // call, including dump-driven calls.
                        reportStateChange(ServiceEvent.LIMITED_NO_SERVICE)
                    } else if (state == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                        reportStateChange(ServiceEvent.FULL_SERVICE_LOSS)
                    } else if (state == ServiceState.STATE_IN_SERVICE && (lastServiceState == ServiceState.STATE_OUT_OF_SERVICE || lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) && SystemStats.getElapsedRealtime() - lastChangeTs > 15000) {
                        // Service recovery is only reported after an outage of more than 15 seconds
                        scheduleDelayedReport(ServiceEvent.FULL_SERVICE)
                        // E.g. a drop at elapsed 100000 ms and recovery at 120000 ms gives 20000 >
                        // 15000, so recovery is reported; a recovery after 10000 ms reports
                        // nothing.
                        sendPendingMeasurements()
                    }
                }
                // Any state seen with a ready SIM becomes the previous state, even when no pair
                // matched.
                lastServiceState = state
                return
            }
            lastServiceState = -1

        } catch (e: Exception) {
            // An exception leaves lastServiceState unchanged, so the next call compares against
            // the older state.
            Monitor.logError(e)
        }
    }

    /**
     * Requests a Monitor refresh only when the permission module exists and has an FS-loss mode.
     */
    private fun sendPendingMeasurements() {
        val permissionModule = Monitor.getPermissionModule()
        if (permissionModule != null && permissionModule.hasFsLossMode()) {
            tmCoreMediator.scheduleRefresh(permissionModule.getFsLossMode())
        }
    }

    private fun sendMessage(jsonBuilder: JsonBuilder) {
        tmCoreMediator.storeMetadata(getTag(), jsonBuilder.toString())
    }
}
