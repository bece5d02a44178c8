/*
 * Builds service-state records on Android R and later, taking the cell identity straight from the
 * network registration entries carried in the service state. The identity arrives together with
 * the state, so each record is handed to the base class at once, with no delay.
 */
package com.tm.servicestate

import android.telephony.NetworkRegistrationInfo
import com.tm.connectivity.SystemStats
import com.tm.cell.CellIdentityInfo
import com.tm.monitoring.Monitor
import com.tm.qos.ServiceStateInfo

class RegistrationServiceStateTrace : ServiceStateTrace() {

    init {
        Monitor.getInstance().let { monitor ->
            monitor.listenerRegistry.register(this)
        }
    }

    public override fun createRecord(serviceState: ServiceStateInfo, subscriptionId: Int): Record {
        // Stays unknown when no entry reports itself as registered.
        var cellIdentity = CellIdentityInfo.createUnknown()
        val state = serviceState.serviceState
        // the last registered entry wins
        for (info: NetworkRegistrationInfo in state.networkRegistrationInfoList) {
            if (info.isRegistered) {
                cellIdentity = CellIdentityInfo.fromCellIdentity(info.cellIdentity)
            }
        }
        return Record(
            SystemStats.getCurrentTimeMillis(),
            subscriptionId,
            serviceState,
            cellIdentity
        )
    }

    override fun persistRecord(record: Record) {
        addRecord(record)
    }
}
