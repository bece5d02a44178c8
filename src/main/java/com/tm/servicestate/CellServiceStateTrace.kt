/*
 * Builds service-state records on devices before Android R by pairing each service-state change
 * with the last cell location seen for that subscription. Cell location callbacks fill a
 * per-subscription map. A service-state change creates a record from that map. Five seconds later
 * the record's cell is looked up again, and the record is passed to the base class for
 * deduplication and ticketing.
 */
package com.tm.servicestate

import com.tm.async.Schedulers
import com.tm.connectivity.SystemStats
import com.tm.radio.CellLocationInfo
import com.tm.cell.CellIdentityInfo
import com.tm.listeners.CellListener
import com.tm.listeners.ChangeListener
import com.tm.monitoring.Monitor
import com.tm.qos.ServiceStateInfo
import com.tm.signal.cell.CellSignalInfo
import java.util.concurrent.TimeUnit

class CellServiceStateTrace : ServiceStateTrace(), CellListener {

    /**
     * Holds the latest cell identity per subscription id. Each location update overwrites the
     * entry, and entries are never removed.
     */
    private var cellIdentities = mutableMapOf<Int, CellIdentityInfo>()

    init {
        Monitor.getInstance().let { monitor ->
            monitor.listenerRegistry.register(this as CellListener)
            monitor.listenerRegistry.register(this as ChangeListener)
        }
    }

    override fun onCellLocationChanged(cellInfo: CellLocationInfo, subscriptionId: Int) {
        val cellId = CellIdentityInfo.fromCellLocation(cellInfo.cellLocation)
        cellIdentities[subscriptionId] = cellId
    }

    override fun onSignalStrengthChanged(signalStrength: CellSignalInfo, subscriptionId: Int) {
    }

    override fun createRecord(serviceState: ServiceStateInfo, subscriptionId: Int): Record {
        val cellIdentity = getCellIdentity(subscriptionId)
        return Record(
            SystemStats.getCurrentTimeMillis(),
            subscriptionId,
            serviceState,
            cellIdentity
        )
    }

    // the cell location may arrive after the service state, so the record is completed later
    override fun persistRecord(record: Record) {
        Schedulers.getEventScheduler().schedule( {
            addRecordWithCurrentCell(record)
        }, 5, TimeUnit.SECONDS)
    }

    /**
     * Runs on the event scheduler five seconds after the change. The cell identity is replaced
     * with whatever the map holds at that moment, which is the unknown identity if no location has
     * arrived yet.
     */
    fun addRecordWithCurrentCell(record: Record) {
        val cellIdentity = getCellIdentity(record.subscriptionId)
        if (cellIdentity != record.cellIdentity) {
            record.cellIdentity = cellIdentity
        }
        addRecord(record)
    }

    private fun getCellIdentity(subscriptionId: Int): CellIdentityInfo {
        return if (cellIdentities.containsKey(subscriptionId))
            cellIdentities[subscriptionId]!!
        else
            CellIdentityInfo.createUnknown()
    }
}
