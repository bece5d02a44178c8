package com.tm.monitoring.ims

import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.feature.MmTelFeature
import com.tm.connectivity.SystemStats
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every MmTel capabilities change reported since the last [clear], stamped with the wall-clock
 * time it arrived at.
 */
internal class CapabilityEventLog : ImsMmTelManager.CapabilityCallback() {

    val events: MutableList<ImsCapabilitiesStatus> = CopyOnWriteArrayList()

    override fun onCapabilitiesStatusChanged(capabilities: MmTelFeature.MmTelCapabilities) {
        events.add(ImsCapabilitiesStatus(SystemStats.getCurrentTimeMillis(), capabilities))
    }

    fun clear() {
        events.clear()
    }
}
