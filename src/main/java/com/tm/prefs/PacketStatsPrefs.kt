/*
 * Persists message transmission counters and profile statistics under short preference keys.
 * loadTxCounts and loadPerformanceStats read them back with zero defaults, and saveStats writes
 * whichever of the two groups it is given in one batch. loadPerformanceStats also updates and
 * immediately stores the restart counters and the last elapsed realtime, so each call changes
 * persisted state.
 */
package com.tm.prefs

import com.tm.connectivity.SystemStats
import com.tm.monitoring.ProfileStats

internal object PacketStatsPrefs {

    @JvmStatic
    var lastDailyMessagePackedTs: Long by PreferenceProperty(
        "KEY_LAST_DAILY_MSG_PACKED", 0L
    )

    @JvmStatic
    fun loadTxCounts() = SharedPrefs.getPrefs().run {
        MessageCounters(
            messageNumber = getInt("tx.number", 0),
            messagesSuccess = getInt("tx.success", 0),
            messagesFailed = getInt("tx.failed", 0),
            messagesDropped = getInt("tx.dropped", 0),
        )
    }

    @JvmStatic
    fun saveStats(counts: MessageCounters?, stats: ProfileStats?) {
        // With both arguments null there is nothing to write, so no editor is created.
        if (counts == null && stats == null) return

        // Both groups go into one editor committed by a single apply, so a null group leaves its
        // previously stored keys untouched.
        PrefsEditor().apply {
            counts?.let {
                putInt("tx.number", it.messageNumber)
                putInt("tx.success", it.messagesSuccess)
                putInt("tx.failed", it.messagesFailed)
                putInt("tx.dropped", it.messagesDropped)
            }

            stats?.let {
                putLong("prf.lt", it.lastAppProfileTransmissionTs)
                putLong("prf.ldrt", it.lastAppProfileUpdateRealTime)
                putInt("prf.ut", it.uptimeInSeconds)
                putInt("prf.rsa", it.appRestartCount)
                putInt("prf.rsd", it.deviceRestartCount)
                putInt("prf.mp", it.memoryPressureEventCount)
                putLong("tx.l.aggmp", it.lastMessagePackedTs)
            }
        }.apply()
    }

    @JvmStatic
    fun loadPerformanceStats() = ProfileStats().apply {
        val prefs = SharedPrefs.getPrefs()
        lastAppProfileTransmissionTs = prefs.getLong("prf.lt", 0L)
        uptimeInSeconds = prefs.getInt("prf.ut", 0)
        appRestartCount = prefs.getInt("prf.rsa", 0)
        deviceRestartCount = prefs.getInt("prf.rsd", 0)
        memoryPressureEventCount = prefs.getInt("prf.mp", 0)
        lastAppProfileUpdateRealTime = prefs.getLong("prf.ldrt", 0L)
        lastMessagePackedTs = prefs.getLong("tx.l.aggmp", 0L)

        // The stored value is compared against the current elapsed realtime, and the current value
        // then replaces it for the next load.
        SystemStats.getElapsedRealtime().let {
            // a value below the stored one means the device was restarted meanwhile
            if (it < lastAppProfileUpdateRealTime) {
                incrementDeviceRestartCount()
            }
            lastAppProfileUpdateRealTime = it
        }

        // Runs on every call, and the resulting count is persisted just below.
        incrementAppRestartCount()

        // Only the values this method changes are written back; the other fields stay as loaded.
        PrefsEditor().apply {
            putInt("prf.rsa", appRestartCount)
            putInt("prf.rsd", deviceRestartCount)
            putLong("prf.ldrt", lastAppProfileUpdateRealTime)
        }.apply()
    }
}
