/*
 * Tracks whether the display is on. setState keeps the latest event in memory and also persists
 * its code in preferences. isOn uses the in-memory state once any state has been set and otherwise
 * asks the power API. isStateOnInSystem reads only the persisted code.
 */
package com.tm.network

import android.os.Build
import com.tm.listeners.AppStates
import com.tm.monitoring.Monitor
import com.tm.prefs.PrefsKeys
import com.tm.ims.ServiceRegistry
import com.tm.system.api.PowerSource

object DeviceStateTracker {

    private var state: AppStates.AppStateEvent? = null

    fun setState(newState: AppStates.AppStateEvent) {
        state = newState
        PrefsKeys.setDisplayState(newState.code)

    }

    fun isStateOnInSystem() = PrefsKeys.getDisplayState() == AppStates.AppStateEvent.STATE_ON.code

    fun isOn(): Boolean {
        // Once setState has run, the power API is never consulted again.
        return state?.let {
            state == AppStates.AppStateEvent.STATE_ON
        } ?: run {
            queryPowerState()
        }
    }

    private fun queryPowerState(): Boolean {
        return try {
            val powerState: Boolean
            val powerManager = ServiceRegistry.getPowerApi()
            // Both branches end up reading isInteractive from the same power source.
            powerState = if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH) {
                isPowerOn(powerManager)
            }
            else {
                powerManager.isInteractive
            }
            return powerState
        }
        catch (e: Exception) {
            // Any failure while querying counts as the display being off.
            Monitor.logError(e)
            false
        }
    }

    private fun isPowerOn(powerSource: PowerSource): Boolean {
        return powerSource.isInteractive
    }

    @JvmStatic
    val displaySize: String
        get() = ServiceRegistry.getDisplayApi().defaultDisplay?.let {
            "${it.width}#${it.height}"
        } ?: ""

}
