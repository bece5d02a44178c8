package com.tm.signal;

import com.tm.connectivity.SystemStats;
import com.tm.timeutil.DateUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StrengthHistogram {
    /**
     * Maps a signal level to the number of seconds spent at that level within one day.
     */
    HashMap<Integer, Integer> countsByLevel = new HashMap<>(32);
    /**
     * Fixed when the histogram is created; elements ending on another day of the year are rejected
     * by add(SignalHistogramElement).
     */
    private int dayKey = DateUtil.getDayOfYear(SystemStats.getCurrentTimeMillis());
    private long lastUpdate;

    /**
     * Unlike the element overload, this one does no day check and accepts any timestamp, moving
     * lastUpdate to it.
     */
    public void add(final int signalLevel, final int count, final long timestamp) {
        Integer value = countsByLevel.get(signalLevel);
        lastUpdate = timestamp;
        if (value != null) {
            countsByLevel.put(signalLevel, value + count);
        } else {
            countsByLevel.put(signalLevel, count);
        }
    }

    public void add(SignalHistogramElement element) {
        if (element == null || element.getSignalStrength() == null) return;
        if (isDifferentDay(element.getEndTime())) return;

        Integer key = element.getSignalStrength().getSignalLevel();
        // All unavailable readings share the key -1, whatever level they carry.
        if (element.getSignalStrength().isUnavailable()) key = -1;

        Integer value = countsByLevel.get(key);
        lastUpdate = element.getEndTime();
        int delta = element.getDurationSeconds();
        if (value != null) {
            countsByLevel.put(key, value + delta);
        } else {
            countsByLevel.put(key, delta);
        }
    }

    void appendTo(StringBuilder builder) {
        builder.append("dt{")
                .append(DateUtil.formatTimestamp(lastUpdate))
                .append("}");

        // HashMap iteration order is unspecified, so the order of e{} entries in the output can
        // change between runs.
        for (Map.Entry<Integer, Integer> histogramEntry : countsByLevel.entrySet()) {
            builder.append("e{")
                    .append(histogramEntry.getKey())
                    .append("|")
                    .append(histogramEntry.getValue())
                    .append("}");
        }
    }

    /**
     * Function classifies a histogram and describes its quality
     * (how unambiguous and relevant the histogram is).
     *
     * @return 0: valid histogram (more than 95 percent relate to only one signal value, at most 30min measured);
     * 1: valid histogram (no signal value above 95 percent); 2: invalid (no data);
     * 3: invalid (less than 5min measured); 5: very valid histogram
     * (more than 95 percent relate to only one signal value and more than 30min measured).
     */
    int classify() {
        // The map is never null in practice, so an empty histogram falls into the
        // under-five-minutes case and yields 3, not 2.
        if (countsByLevel == null) return 2; // not sufficient
        Collection<Integer> histoValues = countsByLevel.values();
        double overallDuration = 0;
        for (Integer duration : histoValues) {
            overallDuration += duration;
        }
        if (overallDuration < 5 * 60) // =5min
            return 3; // not sufficient
        for (Integer duration : histoValues) {
            // Percentages use double division; 580 of 600 seconds is 96.7 percent and passes, 570
            // of 600 is 95 percent exactly and does not.
            if (overallDuration > 0 && (duration * 100 / overallDuration) > 95) {
                if (overallDuration > 30 * 60) // =30min
                    return 5; // perfect histogram (long measurement, huge amount on one value)
                else
                    return 0; // valid (big deal on one value, but not long measurement)
            }
        }
        return 1; // valid (but no big deal on one signal value)
    }

    boolean isDifferentDay(long time) {
        // Compares day of year only, so the same date in a different year counts as the same day.
        return dayKey != DateUtil.getDayOfYear(time);
    }
}
