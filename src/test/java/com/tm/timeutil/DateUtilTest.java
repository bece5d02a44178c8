package com.tm.timeutil;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {

    /**
     * Day keys (DayKey, SeriesFiller, RAT traces) rest on local day boundaries, also on the
     * 23-hour day when daylight saving starts (Berlin, 2024-03-31).
     */
    @Test
    public void dayBoundariesFollowTheLocalCalendar() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            long dayStart = 1711839600000L;   // 2024-03-31 00:00 +01:00
            // 82,800,000 ms after dayStart.
            long nextDayStart = 1711922400000L; // 2024-04-01 00:00 +02:00, 23 hours later
            long beforeNoon = nextDayStart - 12 * 3600000L - 1L; // 2024-03-31 11:59:59.999 +02:00

            assertEquals(dayStart, DateUtil.getStartOfDay(beforeNoon));
            assertEquals(nextDayStart - 1L, DateUtil.getEndOfDay(dayStart));
            // Before local noon maps to the start of its own day; from noon on, one ms later, to
            // the next day's start.
            assertEquals(dayStart, DateUtil.getStartOfNextDayAfterNoon(beforeNoon));
            assertEquals(nextDayStart, DateUtil.getStartOfNextDayAfterNoon(beforeNoon + 1L));
            // A day start taken 24 hours back from the next one lands an hour early, and still
            // maps to its day.
            assertEquals(dayStart, DateUtil.getStartOfNextDayAfterNoon(nextDayStart - 86400000L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
