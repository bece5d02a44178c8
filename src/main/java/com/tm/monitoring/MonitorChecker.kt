package com.tm.monitoring

import com.tm.connectivity.NetworkUtil
import com.tm.connectivity.SystemStats
import com.tm.diagnostics.HttpUtil
import com.tm.diagnostics.UploadConfig
import com.tm.tasks.config.TaskConfig
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Decides whether a periodic upload is due and hands upload configurations to HttpUtil; the
 * connectivity checks and interval arithmetic live here.
 */
class MonitorChecker(private val tmCoreMediator: Monitor, private val tmMonitor: TelemetryMonitor) {

    companion object

    fun processParameter(parameter: UploadConfig): Boolean {
        var processed = false
        // A URL of three characters or fewer counts as absent, so nothing is sent and false is
        // returned.
        if (parameter.uploadUrl.length > 3) {
            HttpUtil.sendAsync(parameter)
            processed = true
        }
        return processed
    }

    /**
     * Determine if the next periodic upload is due.
     *
     * Supports two scheduling modes:
     * 1. Task-based scheduling (if a TaskConfig with a txInterval is active)
     * 2. Profile-based scheduling (WiFi/Mobile/Store intervals from the configuration)
     *
     * If no previous transmission has occurred, the time since the monitor's creation is
     * checked instead; in profile mode this needs more than one minute and connectivity.
     *
     * @return true if a transmission should be initiated now
     */
    val isTransmissionDue: Boolean
        get() {
            try {
                tmCoreMediator.profileStats.let {
                    // 0 when no transmission has happened yet
                    val elapsedTransmission = if (it.lastAppProfileTransmissionTs > 0) abs(SystemStats.getCurrentTimeMillis() - it.lastAppProfileTransmissionTs) else 0L
                    Monitor.getConfiguration()?.let { config ->
                        val elapsedStart = abs(SystemStats.getElapsedRealtime() - tmMonitor.getCreationTime())
                        val wifiOnline = NetworkUtil.isWifiConnected()
                        val mobileOnline = NetworkUtil.isNetworkUsable()
                        // Null when offline, which forces the profile intervals below.
                        val state = getCurrentState(wifiOnline, mobileOnline)

                        if (state != null && state.hasTxInterval()) {
                            val interval: Long = state.getTxInterval().toLong()
                            // Task-based scheduling with fallback for initial transmission
                            if (elapsedTransmission <= 0) {
                                return elapsedStart > interval
                            }
                            return elapsedTransmission > interval
                        } else {
                            // Determine intervals for different transmission scenarios
                            val wifiInterval: Long = TimeUnit.HOURS.toMillis(config.wifiIntervalHours)
                            val mobileInterval: Long = TimeUnit.HOURS.toMillis(config.mobileIntervalHours)
                            val storeInterval: Long = TimeUnit.HOURS.toMillis(config.storeIntervalHours)

                            // If no prior transmission, require more than one minute since creation and connectivity
                            if (elapsedTransmission <= 0) {
                                // Needs more than 60,000 ms, i.e. one minute, since creation and
                                // at least one usable network.
                                return elapsedStart > 60000L && (wifiOnline || mobileOnline)
                            }
                            // Any of the upload conditions met?
                            return (
                                elapsedTransmission > storeInterval || // Interval of store upload reached
                                    (elapsedTransmission > wifiInterval && wifiOnline) || // Interval of WiFi upload reached
                                    (elapsedTransmission > mobileInterval && mobileOnline)
                                ) // Interval of Mobile upload reached
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and the property falls through to false, so an error never
                // triggers an upload.
                Monitor.logError(e)
            }
            // Also reached when no configuration is set.
            return false
        }

    /**
     * Fetch the currently active task configuration based on connectivity.
     */
    private fun getCurrentState(wifiOnline: Boolean, mobileOnline: Boolean): TaskConfig? {
        var state: TaskConfig? = null
        try {
            val timestamp = SystemStats.getCurrentTimeMillis()
            // WiFi takes precedence; getFallbackTask is used only when WiFi is down and mobile is
            // usable, and with neither the result stays null.
            if (wifiOnline) {
                state = tmCoreMediator.taskManager.getNextTaskAt(timestamp)
            } else if (mobileOnline) {
                state = tmCoreMediator.taskManager.getCurrentTaskAt(timestamp)
            }
        } catch (e: Exception) {
            Monitor.logError(e)
        }
        return state
    }
}
