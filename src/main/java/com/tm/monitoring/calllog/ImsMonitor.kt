/*
 * Gathers IMS state for a report from the voice SIM's callback registry: startMonitoring attaches
 * capability and registration event logs, callers add disconnect causes, writeTo emits the current
 * settings plus any collected events, and reset empties the collected lists while leaving the
 * callbacks attached.
 */
package com.tm.monitoring.calllog

import android.os.AsyncTask
import android.telephony.ims.ImsReasonInfo
import com.tm.message.JsonBuilder
import com.tm.message.Reportable
import com.tm.monitoring.ims.CapabilityEventLog
import com.tm.monitoring.ims.ImsDisconnectCause
import com.tm.monitoring.ims.RegistrationEventLog
import com.tm.ims.ServiceRegistry
import com.tm.system.api.ImsCallbackRegistry

class ImsMonitor : Reportable {

    companion object

    /**
     * Fetched once when the monitor is constructed, so every later call uses this registry.
     */
    private val imsController: ImsCallbackRegistry = ServiceRegistry.getVoiceSim()
    private val registrationCallback = RegistrationEventLog()
    private val capabilityCallback = CapabilityEventLog()
    private val disconnectCauses: MutableList<ImsDisconnectCause> = ArrayList()
    /**
     * Guards the callback registration so that repeated start or stop calls do not register or
     * unregister the callbacks twice.
     */
    private var registered = false

    fun startMonitoring() {
        if (!registered) {
            registered = true
            // The callbacks run on AsyncTask's shared thread pool, so events reach the logs off
            // the caller's thread.
            imsController.registerCapabilityCallback(AsyncTask.THREAD_POOL_EXECUTOR, capabilityCallback)
            imsController.registerRegistrationCallback(AsyncTask.THREAD_POOL_EXECUTOR, registrationCallback)
        }
    }

    fun stopMonitoring() {
        if (registered) {
            registered = false
            imsController.unregisterCapabilityCallback(capabilityCallback)
            imsController.unregisterRegistrationCallback(registrationCallback)
        }
    }

    fun recordDisconnect(timestamp: Long, imsReasonInfo: ImsReasonInfo, subscriptionId: Int) {
        val cause = ImsDisconnectCause(timestamp, imsReasonInfo, subscriptionId)
        // A cause that is already present by equality is skipped, so a repeated report with
        // identical values is stored only once.
        if (!disconnectCauses.contains(cause)) {
            disconnectCauses.add(cause)
        }
    }

    override fun writeTo(message: JsonBuilder) {
        imsController?.let {
            message.putInt("v", 2)
                .putInt("voWifiModeSet", imsController.voWifiModeSetting)
                .putBoolean("vtSet", imsController.isVtSettingEnabled)
                .putBoolean("advCallSet", imsController.isAdvancedCallingSettingEnabled)
                .putBoolean("tty", imsController.isTtyOverVolteEnabled)
                .putBoolean("voWifiEnabled", imsController.isVoWifiSettingEnabled)
                .putBoolean("voWifiRoamingEnabled", imsController.isVoWifiRoamingSettingEnabled)

            // Each event array is written only when it has entries, so empty lists add no key to
            // the message.
            if (disconnectCauses.isNotEmpty()) {
                message.putWritableArray("disconCauses", "event", disconnectCauses)
            }
            if (registrationCallback.events.isNotEmpty()) {
                message.putWritableArray("regEvents", "event", registrationCallback.events)
            }
            if (capabilityCallback.events.isNotEmpty()) {
                message.putWritableArray("capStates", "event", capabilityCallback.events)
            }
        }
    }

    fun reset() {
        capabilityCallback.clear()
        registrationCallback.clear()
        disconnectCauses.clear()
    }
}
