/*
 * Counts restarts, memory pressure events and uptime for the period since the last profile
 * transmission, writes them as one JSON object and then starts a new period; MonitorChecker times
 * uploads from lastAppProfileTransmissionTs, which reset sets.
 */
package com.tm.monitoring

import com.tm.connectivity.SystemStats
import com.tm.message.JsonBuilder
import com.tm.prefs.PacketStatsPrefs
import com.tm.prefs.PrefsKeys

class ProfileStats(
    var lastAppProfileTransmissionTs: Long = 0,
    var uptimeInSeconds: Int = 0,
    var appRestartCount: Int = 0,
    var lastAppProfileUpdateRealTime: Long = 0,
    var deviceRestartCount: Int = 0,
    var memoryPressureEventCount: Int = 0,
    var lastMessagePackedTs: Long = 0,
) {

    fun incrementMemoryPressureCount() { memoryPressureEventCount++ }

    fun incrementDeviceRestartCount() { deviceRestartCount++ }

    fun incrementAppRestartCount() { appRestartCount++ }

    /**
     * Adds whole seconds since the previous mark, e.g. mark 10000 and now 12500 adds 2; the
     * leftover 500 ms is lost because the mark moves to now.
     */
    fun updateUptime() {
        val currentTime = SystemStats.getElapsedRealtime()
        // only accumulate once a previous update time is known
        if (lastAppProfileUpdateRealTime > 0 && currentTime > lastAppProfileUpdateRealTime) {
            this.uptimeInSeconds += ((currentTime - lastAppProfileUpdateRealTime) / 1000).toInt()
        }
        lastAppProfileUpdateRealTime = currentTime
    }

    /**
     * currentTime must be on the same clock as lastAppProfileUpdateRealTime; after the snapshot is
     * appended, every counter starts over.
     */
    fun appendTo(stringBuilder: StringBuilder, timeStart: Long, currentTime: Long) {
        val sb = JsonBuilder()
        if (lastAppProfileTransmissionTs > 0) {
            // Seconds between the previous transmission and this one; the key is omitted when none
            // has happened.
            sb.putLong("ptt", (timeStart - lastAppProfileTransmissionTs) / 1000)
        }
        sb.putLong("paut", uptimeInSeconds + ((currentTime - lastAppProfileUpdateRealTime) / 1000))
            .putInt("pars", appRestartCount)
            .putInt("pdrs", deviceRestartCount)
            .putInt("pmp", memoryPressureEventCount)
            .putTimestamp("plm", lastMessagePackedTs)
            .putInt("preb", PrefsKeys.getRebootNumber())
            .putTimestamp("pldm", PacketStatsPrefs.lastDailyMessagePackedTs)

        stringBuilder.append(sb.toString())
        reset(timeStart, currentTime)
    }

    /**
     * lastMessagePackedTs is kept, while the reboot number in preferences is cleared.
     */
    private fun reset(timeStart: Long, currentTime: Long) {
        lastAppProfileTransmissionTs = timeStart
        lastAppProfileUpdateRealTime = currentTime
        uptimeInSeconds = 0
        appRestartCount = 0
        deviceRestartCount = 0
        memoryPressureEventCount = 0
        PrefsKeys.setRebootNumber(0)
    }
}
