/*
 * Turns traffic counters keyed by day of year into a TreeMap keyed by each day's start time, with
 * one entry per day from the start of firstDay up to, but not including, lastDay.
 */
package com.tm.consent;

import com.tm.timeutil.DateUtil;
import com.tm.network.TrafficCounter;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class DailyBucketer {
    public static TreeMap<Long, TrafficCounter> mapByDay(Map<Integer, TrafficCounter> trafficCounterMap, long firstDay, long lastDay) {
        TreeMap<Long, TrafficCounter> trafficByDay = new TreeMap<>();

        long date = DateUtil.getStartOfDay(firstDay);
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        while (date < lastDay) {
            // Only the day of year is used for lookup, so the same day number in different years
            // gets the same counter; a day with no entry gets a new empty counter.
            int dayOfYear = calDate.get(java.util.Calendar.DAY_OF_YEAR);
            TrafficCounter trafficCounter = trafficCounterMap.get(dayOfYear);
            if (trafficCounter == null) {
                trafficCounter = new TrafficCounter();
            }
            trafficByDay.put(calDate.getTimeInMillis(), trafficCounter);
            calDate.add(java.util.Calendar.DAY_OF_YEAR, 1);
            date = calDate.getTimeInMillis();
        }
        return trafficByDay;
    }
}
