/*
 * Records service lifecycle events as metadata entries tagged "TMS" and keeps a persisted
 * timestamp that outlives restarts. The constructor registers the controller as a message source
 * and intent listener. It then traces the previously stored timestamp, if there is one, before
 * overwriting it with the current time. Battery intents refresh that timestamp at most once every
 * five minutes, so the stored value tracks when the service last ran. When the controller is
 * disabled, traces are dropped, but the timestamp is still updated.
 */
package com.tm.network

import android.content.Intent
import com.tm.connectivity.SystemStats
import com.tm.listeners.IntentListener
import com.tm.message.JsonBuilder
import com.tm.monitoring.TaggedMessage
import com.tm.monitoring.Monitor
import com.tm.prefs.PrefsKeys
import com.tm.timeutil.DateUtil
import kotlin.math.abs

class ServiceTraceController(
    private var isEnabled: Boolean,
    private val mediator: Monitor
) : IntentListener, TaggedMessage {

    private var lastTraceTime: Long = -1L

    init {
        mediator.addMessage(this)
        mediator.listenerRegistry.register(this)
        recordInitTrace(SystemStats.getCurrentTimeMillis())
    }

    fun recordInitTrace(timestamp: Long) {
        val lastKnownTimestamp = PrefsKeys.getTimestampTmServiceOff()
        // Order matters here: the old value is read and traced before setLastTraceTime below
        // replaces it.
        if (lastKnownTimestamp > 0) {
            trace(ServiceEventType.LastKnownServiceTraceTime, DateUtil.formatTimestamp(lastKnownTimestamp))
        }
        trace(ServiceEventType.OnInitializeTMServiceTrace, DateUtil.formatTimestamp(timestamp))
        setLastTraceTime(timestamp)
    }

    override fun onBatteryIntent(intent: Intent) {
        val now = SystemStats.getCurrentTimeMillis()
        // Because of abs, a clock moved backwards also counts as a gap. For example, with a last
        // time of 0 and now at 300001 ms, the gap exceeds the 300000 ms window and the timestamp
        // is updated.
        if (abs(lastTraceTime-now) > 5 * 60 * 1_000L) {
            setLastTraceTime(now)
        }
    }

    private fun setLastTraceTime(timestamp: Long) {
        lastTraceTime = timestamp
        PrefsKeys.setTimestampTmServiceOff(lastTraceTime)
    }

    @JvmOverloads
    fun trace(eventType: ServiceEventType, extra: String = "") {
        if (isEnabled) {
            sendTrace(eventType, extra)
        }
    }

    private fun sendTrace(eventType: ServiceEventType, extra: String) {
        val serviceEventMessage = ServiceEventMessage(
            eventType,
            SystemStats.getCurrentTimeMillis(),
            SystemStats.getElapsedRealtime(),
            Monitor.getElapsedSeconds(),
            extra
        )
        mediator.storeMetadata(
            TAG,
            JsonBuilder().putWritable("e", serviceEventMessage).toString()
        )
    }

    override fun getTag(): String = TAG
    override fun getVersion(): String = "v{2}"
    override fun getDumpable(): TaggedMessage.Dumpable = TraceStringBuilderFactory

    /**
     * Dump returns an empty builder, so this message adds no dump content.
     */
    private object TraceStringBuilderFactory : TaggedMessage.Dumpable {
        override fun dump(): StringBuilder {
            return StringBuilder()
        }
    }

    enum class ServiceEventType(val code: Int) {
        OnStartFromRebootIntent(0),
        OnCreate(10),
        OnStartCommand(11),
        OnLowMemory(12),
        OnTrimMemory(13),
        OnTaskRemoved(14),
        OnDestroy(15),
        OnNewMessagePeriod(16),
        OnInitializeTMServiceTrace(17),
        OnStartFromScheduler(18),
        OnStartScheduledAfterReboot(19),
        LastKnownServiceTraceTime(20);
    }

    companion object {
        private const val TAG = "TMS"
    }
}
