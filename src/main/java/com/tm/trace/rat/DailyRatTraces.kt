/*
 * Sums connection durations per network type into one bucket per day for the last `days` days,
 * keyed by start of day in a sorted map. Empty buckets are created first, and then each loaded
 * record is added to the bucket matching its day key. Records whose key has no bucket are skipped.
 * The technology filter decides which records count: all of them, mobile only, or none.
 */
package com.tm.trace.rat

import android.text.format.DateUtils
import com.tm.connectivity.SystemStats
import com.tm.monitoring.RatTraceData
import com.tm.radio.NetworkConfig.NetworkGeneration
import com.tm.network.ConnectionRecord
import com.tm.network.ConnectionHistory
import com.tm.timeutil.DateUtil
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology
import java.util.TreeMap

class DailyRatTraces(
    private val days: Int,
    private val technology: RadioAccessTechnology
) {

    fun getDailyTraces(): TreeMap<Long, RatTraceData> {
        val dailyTraces = createEmptyDays()
        // Records are keyed with getStartOfNextDayAfterNoon but buckets with getStartOfDay, so a
        // record lands only where those two results coincide.
        ConnectionHistory.loadRecords(days).forEach { duration ->
            dailyTraces[DateUtil.getStartOfNextDayAfterNoon(duration.timestamp)]?.apply {
                applyTraceEntry(this, duration)
            }
        }
        return dailyTraces
    }

    private fun createEmptyDays(): TreeMap<Long, RatTraceData> {
        var dayStart = DateUtil.getStartOfDay(SystemStats.getCurrentTimeMillis())
        return TreeMap<Long, RatTraceData>().apply {
            // The loop walks backwards from today. With days = 3 it creates keys for today,
            // yesterday and the day before. With days = 0 the map stays empty.
            repeat(days) {
                put(dayStart, RatTraceData())
                dayStart -= DateUtils.DAY_IN_MILLIS
            }
        }
    }

    private fun applyTraceEntry(
        ratTraceData: RatTraceData,
        duration: ConnectionRecord
    ) {
        when (technology) {
            RadioAccessTechnology.MOBILE_AND_WIFI -> {
                ratTraceData.addDuration(
                    duration.getNetworkType(),
                    duration.durationMs
                )
            }
            RadioAccessTechnology.MOBILE_ONLY -> {
                if (duration.getNetworkType() != NetworkGeneration.CLASS_WIFI) {
                    ratTraceData.addDuration(
                        duration.getNetworkType(),
                        duration.durationMs
                    )
                }
            }
            else -> {
                //nothing to do
            }
        }
    }
}
