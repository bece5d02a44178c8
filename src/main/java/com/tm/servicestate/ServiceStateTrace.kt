/*
 * Collects service-state records per subscription, drops near-duplicates, derives tickets from
 * state transitions and uploads pending records on a timer. A change enters through
 * onServiceStateChanged, and a subclass builds and persists the record. addRecord keeps the record
 * only if it is new, then processRecord updates the cached state and loss time and hands the
 * transition to this trace's own ServiceStateTickets. Construction registers the trace as a tagged
 * message and schedules a flush every four minutes, which sends pending records as metadata and to
 * the measurement store.
 */
package com.tm.servicestate

import android.os.Build
import android.telephony.ServiceState
import com.tm.async.Schedulers
import com.tm.connectivity.SystemStats
import com.tm.ims.ServiceRegistry
import com.tm.cell.CellIdentityInfo
import com.tm.message.JsonBuilder
import com.tm.message.Reportable
import com.tm.listeners.ChangeListener
import com.tm.monitoring.TaggedMessage
import com.tm.monitoring.Monitor
import com.tm.qos.ServiceStateInfo
import java.util.concurrent.TimeUnit
import kotlin.math.abs

abstract class ServiceStateTrace : ChangeListener, TaggedMessage,
    TaggedMessage.Dumpable {

    /**
     * Holds the records added since the last flush. Both deduplication and dump see only these.
     */
    private val records = mutableListOf<Record>()
    private val tickets = ServiceStateTickets()
    /**
     * Holds the last accepted state per subscription, which serves as the previous side of each
     * transition.
     */
    private val serviceStates = mutableMapOf<Int, ServiceStateInfo>()
    /**
     * Holds the elapsed-realtime of the last drop out of IN_SERVICE, per subscription.
     */
    private val lastRecordTimes = mutableMapOf<Int, Long>()

    init {
        Monitor.getInstance()
            .addMessage(this)

        Schedulers.getEventScheduler().schedulePeriodic(
            CallbackRunnable {
                flushRecords()
            }, 4, TimeUnit.MINUTES
        )
    }

    abstract fun createRecord(serviceState: ServiceStateInfo, subscriptionId: Int): Record

    abstract fun persistRecord(record: Record)

    override fun onServiceStateChanged(serviceState: ServiceStateInfo, subscriptionId: Int) {
        persistRecord(createRecord(serviceState, subscriptionId))
    }

    fun addRecord(record: Record) {
        if (isNewRecord(record)) {
            records.add(record)
            processRecord(record)
        }
    }

    /**
     * Scans only the pending list, so a repeat arriving after a flush is accepted again. Two
     * records match when the subscription, the compared state fields and the cell are equal and
     * their timestamps are at most 120000 ms apart. For example, the same state and cell at ts
     * 1000 and 100000 differ by 99000, so the second record is dropped.
     */
    fun isNewRecord(record: Record): Boolean {
        for (r in records) {
            if (r.subscriptionId == record.subscriptionId
                && isSameState(r.serviceState, record.serviceState)
                && isSameCell(r.cellIdentity, record.cellIdentity)
                && abs(r.ts - record.ts) <= MAX_DUPLICATE_AGE
            ) {
                return false
            }
        }
        return true
    }

    fun isSameState(serviceState1: ServiceStateInfo, serviceState2: ServiceStateInfo): Boolean {
        return serviceState1.state == serviceState2.state
                && serviceState1.hasServiceState() == serviceState2.hasServiceState()
                && serviceState1.operatorNumeric == serviceState2.operatorNumeric
                && serviceState1.operatorAlphaLong == serviceState2.operatorAlphaLong
                && serviceState1.isManualSelection == serviceState2.isManualSelection
                && serviceState1.isRoaming == serviceState2.isRoaming
                && serviceState1.nrState == serviceState2.nrState
    }

    fun isSameCell(cellIdentity1: CellIdentityInfo, cellIdentity2: CellIdentityInfo): Boolean {
        return cellIdentity1 == cellIdentity2
    }

    private fun processRecord(record: Record) {
        // Must be read before cacheState. That call overwrites the entry with this record's state,
        // which would make every transition look unchanged.
        val previousState = getServiceState(record.subscriptionId)
        cacheState(record)
        val lastTimestamp = getLastTimestamp(record.subscriptionId)
        markTime(record.subscriptionId, record.serviceState.state, previousState.state)

        tickets.recordTransition(
            record.ts,
            record.subscriptionId,
            record.serviceState,
            previousState,
            lastTimestamp
        )
    }

    /**
     * With nothing cached, an empty ServiceStateInfo is returned as the previous state.
     */
    fun getServiceState(subscriptionId: Int): ServiceStateInfo {
        return if (serviceStates.containsKey(subscriptionId)) {
            serviceStates[subscriptionId]!!
        } else {
            ServiceStateInfo.createEmpty()
        }
    }

    private fun cacheState(record: Record) {
        serviceStates[record.subscriptionId] = record.serviceState
    }

    fun getLastTimestamp(subscriptionId: Int): Long {
        return if (lastRecordTimes.containsKey(subscriptionId)) {
            lastRecordTimes[subscriptionId]!!
        } else {
            SystemStats.getElapsedRealtime()
        }
    }

    // remembers when full service was lost
    fun markTime(subscriptionId: Int, currentState: Int, previousState: Int) {
        // Only a move from IN_SERVICE to OUT_OF_SERVICE or EMERGENCY_ONLY updates the time. A
        // later move from EMERGENCY_ONLY to OUT_OF_SERVICE keeps the earlier mark, so the 15 s
        // regain check counts from the first drop.
        if (currentState == ServiceState.STATE_OUT_OF_SERVICE && previousState == ServiceState.STATE_IN_SERVICE
            || currentState == ServiceState.STATE_EMERGENCY_ONLY && previousState == ServiceState.STATE_IN_SERVICE
        ) {
            lastRecordTimes[subscriptionId] = SystemStats.getElapsedRealtime()
        }
    }

    /**
     * The copy is what gets sent, and the shared list is cleared so the next batch starts empty.
     */
    private fun flushRecords() {
        if (!records.isEmpty()) {
            val list = ArrayList(records)
            records.clear()
            sendRecords(list)
            sendToCollector(list)
        }
    }

    private fun sendRecords(list: ArrayList<Record>) {
        val message = buildRecordsMessage(list)
        Monitor.getInstance().storeMetadata(tag, message.toString())
    }

    private fun buildRecordsMessage(list: ArrayList<Record>): JsonBuilder {
        val message = JsonBuilder().putWritableArray("records", "record", list)
        return message
    }

    private fun sendToCollector(list: List<RecordBase>) {
        Monitor.getMeasurementStore()?.apply {
            deleteNetworkServiceStatesBefore(40)
            saveNetworkServiceStates(list)
        }
    }

    /**
     * Feeds current states back through onServiceStateChanged. On multi-SIM devices the data and
     * voice networks are queried separately; otherwise the single telephony API is used. A state
     * matching a pending record within 120 s is dropped by deduplication.
     */
    fun refreshServiceStates() {
        val telephonyManagerRO = ServiceRegistry.getTelephonyApi()
        if (telephonyManagerRO.isMultiSim()) {
            val dataTelephony = ServiceRegistry.getDataNetwork()
            val dataServiceState = dataTelephony.getServiceState()
            onServiceStateChanged(dataServiceState, dataTelephony.getSubscriptionId())

            val voiceTelephony = ServiceRegistry.getVoiceNetwork()
            val voiceServiceState = voiceTelephony.getServiceState()
            onServiceStateChanged(voiceServiceState, voiceTelephony.getSubscriptionId())
        } else {
            val serviceState = telephonyManagerRO.getServiceState()
            onServiceStateChanged(serviceState, telephonyManagerRO.getSubscriptionId())
        }
    }

    override fun getTag(): String {
        return TAG
    }

    override fun getVersion(): String {
        return "v{1}"
    }

    override fun getDumpable(): TaggedMessage.Dumpable? {
        return this
    }

    /**
     * The JSON is built from a copy taken before flushRecords clears the list, so the dump holds
     * the same records the flush sends. refreshServiceStates may then add current states to the
     * next batch.
     */
    override fun dump(): StringBuilder {
        val json = buildRecordsMessage(ArrayList(records))
        flushRecords()
        refreshServiceStates()
        return StringBuilder(json.toString())
    }

    fun clear() {
        records.clear()
    }

    /**
     * Gives a flat integer view of a record for the measurement store.
     */
    open class RecordBase(
        open val ts: Long,
        open val subscriptionId: Int,
        val serviceStateInt: Int,
        val mcc: Int,
        val mnc: Int,
        val networkType: Int
    )

    /**
     * Equality covers all four properties, including the reassignable cellIdentity.
     */
    data class Record(
        override val ts: Long,
        override val subscriptionId: Int,
        val serviceState: ServiceStateInfo,
        var cellIdentity: CellIdentityInfo
    ) : RecordBase(ts, subscriptionId, serviceState.state, cellIdentity.mobileCountryCode, cellIdentity.mobileNetworkCode, cellIdentity.networkType.code), Reportable {
        override fun writeTo(message: JsonBuilder) {
            message.putTimestamp("ts", ts)
                .putWritable("ss", serviceState)
                .putWritable("ci", cellIdentity)
                .putInt("subId", subscriptionId)
        }
    }

    companion object {
        const val TAG = "ServiceStateTrace"
        private const val MAX_DUPLICATE_AGE = 1000L * 120 // 120s

        /**
         * Every read constructs a new trace: registration-based on Android R and later,
         * location-based otherwise. Each construction registers listeners and schedules its own
         * periodic flush.
         */
        @JvmStatic
        val instance: ServiceStateTrace
            get() {
                return if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R) {
                    RegistrationServiceStateTrace()
                } else {
                    CellServiceStateTrace()
                }
            }
    }
}
