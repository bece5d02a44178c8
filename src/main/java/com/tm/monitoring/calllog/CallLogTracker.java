package com.tm.monitoring.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.tm.diagnostics.ReportEncoder;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsKeys;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the platform call log, which needs the READ_CALL_LOG permission, into entries keyed by
 * call start time. Loading only new calls moves a mark that is kept in the preferences, so each
 * call is handed out once, also across restarts.
 */
public class CallLogTracker {
    private TreeMap<Long, CallLogEntry> entries = new TreeMap<>();
    /**
     * Start time of the newest call loaded so far; -1 before the first load.
     */
    private long lastLoadedDate;

    public CallLogTracker() {
        this.lastLoadedDate = PrefsKeys.getLastCallLogAppend();
    }

    /**
     * Replaces the entries with the calls of the platform log.
     *
     * @param onlyNewCalls true to read only the calls after the last such load and move the mark
     *                     to the newest of them; false to read the whole log and keep the mark
     */
    public void loadCallLog(boolean onlyNewCalls) {
        Context context = Monitor.getContext();
        if (context == null) {
            return;
        }
        TreeMap<Long, CallLogEntry> loaded = new TreeMap<>();
        String selection = null;
        String[] selectionArgs = null;
        if (onlyNewCalls) {
            selection = CallLog.Calls.DATE + " > ?";
            selectionArgs = new String[]{String.valueOf(lastLoadedDate)};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER},
                    selection, selectionArgs, CallLog.Calls.DATE + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long date = cursor.getLong(0);
                    loaded.put(date, new CallLogEntry(date, cursor.getInt(1), cursor.getInt(2), hashNumber(cursor.getString(3))));
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        entries = loaded;
        if (onlyNewCalls && !loaded.isEmpty()) {
            lastLoadedDate = loaded.lastKey();
            PrefsKeys.setLastCallLogAppend(lastLoadedDate);
        }
    }

    /**
     * The entries of the last load, oldest first.
     */
    public TreeMap<Long, CallLogEntry> getEntries() {
        return entries;
    }

    /**
     * Finds the call whose start is closest to the start of the given window. Only calls that
     * started within the window widened by 2 s before and 5 s after count, as in RilLogTrace; an
     * end before the start (-1 when unknown) counts as the start. Null when there is none.
     */
    public CallLogEntry findClosestEntry(long startTime, long endTime) {
        CallLogEntry closest = null;
        long closestDistance = Long.MAX_VALUE;
        for (CallLogEntry entry : entries.subMap(startTime - 2000L, true, Math.max(startTime, endTime) + 5000L, true).values()) {
            long distance = Math.abs(entry.getDate() - startTime);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = entry;
            }
        }
        return closest;
    }

    /**
     * Appends the entries of the last load to given string-builder.
     *
     * @param sb    target string-builder
     * @param since only calls that started at or after this time; null for all
     */
    public void appendTo(StringBuilder sb, Long since) {
        sb.append("CLT{");
        for (Map.Entry<Long, CallLogEntry> entry : entries.entrySet()) {
            if (since == null || entry.getKey() >= since) {
                entry.getValue().appendTo(sb);
            }
        }
        sb.append("}");
    }

    /**
     * The same hash CallTracker keeps of a number: the hex hash of its last six digits, or of the
     * whole number when it is shorter. Null for an unknown number.
     */
    private static String hashNumber(String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        String lastDigits = number.substring(Math.max(0, number.length() - 6));
        return Long.toHexString(ReportEncoder.hashToLong(lastDigits));
    }
}
