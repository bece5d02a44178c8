/*
 * Records API calls as events in the rolling file ro_logs.dat and later copies them into a report
 * string. logApiCall builds an ApiCallEvent. addEvent drops it once 1000 are counted, and
 * otherwise writes it and bumps logCount, which LogCounter mirrors into preferences. appendLogs
 * reads the file back, resets the count and appends the entries. A shared lock covers the file
 * write, the reset and the read-out.
 */
package com.tm.tasklog;

import android.os.SystemClock;

import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;
import com.tm.consent.StoredFiles;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ReportExtras {

    private static final String ITEM_SPLITTER = "#";

    private static final String ROLLING_FILE = "ro_logs.dat";

    private static final int VERSION_2 = 2;

    private static final String MESSAGE_PREFIX = "APILogs";

    /**
     * -1 means not yet read from preferences; the first addEvent loads it.
     */
    static int logCount = -1;

    /**
     * Reentrant because appendLogs calls reset while already holding it.
     */
    private static ReentrantLock lock = new ReentrantLock();

    static LogCounter logCounter = new LogCounter();

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    private static boolean isLoggingEnabled() {
        PermissionModule permissionModule = Monitor.getPermissionModule();
        // Logging stays on when no permission module is available.
        return (null == permissionModule) || permissionModule.isLogServerEnabled();
    }

    public static synchronized void logApiCall(String category, String apiCall, long startRealtime) {
        // Passing the start as the stop gives a duration of 0.
        logApiCall(category, apiCall, null, startRealtime, startRealtime);
    }

    public static synchronized void logApiCall(String category, String apiCall, long startRealtime, long stopRealtime) {
        logApiCall(category, apiCall, null, startRealtime, stopRealtime);
    }

    public static synchronized void logApiCall(String category, String apiCall, String itemCall, long startRealtime) {
        logApiCall(category, apiCall, itemCall, startRealtime, startRealtime);
    }

    public static synchronized void logApiCall(String category, String apiCall, String itemCall, long startRealtime, long stopRealtime) {
        try {
            if (isLoggingEnabled()) {
                // Example: start 5000 and stop 5300 give 300; a start of 0, or a stop not after
                // the start, gives 0.
                long duration = startRealtime < stopRealtime && startRealtime > 0 ? stopRealtime - startRealtime : 0L;
                long elapsed = startRealtime > 0 ? getElapsedRealtime() - startRealtime : 0L;
                // Backdates wall-clock now to the start: with elapsed realtime 8000 and start
                // 5000, the timestamp is now minus 3000.
                long timestamp = System.currentTimeMillis() - elapsed;
                // With an item the message reads apiCall#itemCall.
                String message = itemCall == null ? apiCall : apiCall + ITEM_SPLITTER + itemCall;
                addEvent(new ApiCallEvent(ApiCallEvent.EventType.API_CALL, timestamp, category, message, duration));
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    private static void addEvent(ApiCallEvent event) {
        if (null == event) {
            return;
        }
        ensureLogCountLoaded();
        // The cap is checked before taking the lock; when the log is full the event is dropped
        // silently.
        if (isFull()) {
            return;
        }
        try {
            lock.lock();
            persist(event);
        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            lock.unlock();
        }
    }

    private static void ensureLogCountLoaded() {
        if (logCount < 0) {
            logCount = logCounter.getLogCount();
        }
    }

    private static void persist(ApiCallEvent event) {
        // The file is written first, so if writing throws the count is not advanced.
        writeToFile(event);
        // stores the count as it was before this event
        logCounter.setLogCount(logCount++);
    }

    static void reset() {
        try {
            lock.lock();
            logCount = 0;
            logCounter.setLogCount(0);
        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            lock.unlock();
        }
    }

    private static boolean isFull() {
        return logCount >= 1000;
    }

    private static void writeToFile(ApiCallEvent event) {
        if (null == event) {
            return;
        }
        JsonBuilder builder = new JsonBuilder();
        event.writeTo(builder);
        // Entries are tagged with the bytes of "apilogs"; a null encoding writes nothing.
        byte[] data = StoredFiles.encodeEntry("apilogs".getBytes(), builder.toString().getBytes());
        if (data != null) {
            StoredFiles.writeStoredFile(data, ROLLING_FILE);
        }
    }

    public static void appendLogs(StringBuilder result) {
        try {
            lock.lock();
            // A count of -1, not yet loaded, also takes this branch.
            if (isLoggingEnabled() || (logCount <= 0)) {
                HashMap<String, ByteArrayOutputStream> events = readStoredLogs();
                if ((events != null) && (!events.isEmpty())) {
                    // The count is zeroed only when entries were read, and before they are
                    // appended.
                    reset();
                    Set<Map.Entry<String, ByteArrayOutputStream>> entries = events.entrySet();
                    // Output shape: two entries X and Y give APILogs{v{2}XY}.
                    result.append(MESSAGE_PREFIX);
                    result.append("{");
                    result.append("v{");
                    result.append(VERSION_2);
                    result.append("}");
                    for (Map.Entry<String, ByteArrayOutputStream> entry : entries) {
                        result.append(entry.getValue());
                    }
                    result.append("}");
                }
            } else {
                StoredFiles.readStoredFile(ROLLING_FILE);
            }
        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            lock.unlock();
        }
    }

    private static HashMap<String, ByteArrayOutputStream> readStoredLogs() {
        byte[] data = StoredFiles.readStoredFile(ROLLING_FILE);
        // A missing or empty file gives null, so nothing is appended.
        return (null != data) && (data.length != 0) ? StoredFiles.decodeEntries(data) : null;
    }

}
