package com.tm.timeutil;

import com.tm.connectivity.SystemStats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Day and hour helpers and timestamp formatting. Days and hours are calendar days and hours in the
 * default time zone; timestamps are epoch milliseconds.
 */
public final class DateUtil {

    /**
     * Report form: local time with its UTC offset, e.g. 2024-03-01T13:05:09.120+0100. It holds no
     * braces, '|', ',' or '#', so it can sit inside the delimited report fields.
     */
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Readable form for logs and tables, e.g. 2024-03-01 13:05:09; no comma, as it is also written
     * into comma-separated rows.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
    }

    /**
     * @return midnight at the start of the timestamp's day
     */
    public static long getStartOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        clearTimeOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * @return the last millisecond (23:59:59.999) of the timestamp's day
     */
    public static long getEndOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        clearTimeOfDay(calendar);
        // One calendar day on, so days of 23 or 25 hours (daylight saving) end right too.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1L;
    }

    /**
     * @return the start of the timestamp's hour
     */
    public static long getStartOfHour(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * @return the day of the year, 1 to 366; the year itself is not part of it
     */
    public static int getDayOfYear(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return the hour of the day, 0 to 23
     */
    public static int getHourOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @param days number of days back from today; 0 is today
     * @return midnight at the start of that day
     */
    public static long getDaysAgoStart(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        clearTimeOfDay(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    /**
     * The nearest midnight: the start of the timestamp's day before noon, and the start of the
     * next day from noon on. A day start that is off by an hour (daylight saving) maps back to
     * that day.
     */
    public static long getStartOfNextDayAfterNoon(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        clearTimeOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * @param elapsedNanos a time on the elapsed-realtime clock in nanoseconds since boot, as
     *                     CellInfo.getTimeStamp() gives it
     * @return the same moment on the wall clock, in epoch milliseconds
     */
    public static long toWallClockMillis(long elapsedNanos) {
        return SystemStats.getCurrentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(SystemStats.getElapsedRealtimeNanos() - elapsedNanos);
    }

    /**
     * @return the timestamp in the report form, see {@link #TIMESTAMP_PATTERN}
     */
    public static String formatTimestamp(long timestamp) {
        // SimpleDateFormat is not thread-safe, so each call uses its own instance.
        return new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(new Date(timestamp));
    }

    /**
     * @return the date in the same report form as {@link #formatTimestamp(long)}
     */
    public static String formatDate(Date date) {
        return formatTimestamp(date.getTime());
    }

    /**
     * @return the timestamp in the readable form, see {@link #DATE_TIME_PATTERN}
     */
    public static String formatDateTime(long timestamp) {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(new Date(timestamp));
    }

    private static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
