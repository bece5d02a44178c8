/*
 * Records timed events of a test run, grouped by EventType code, and serializes them as
 * brace-delimited text. Each record stores the absolute distance of its timestamp from
 * referenceTime plus a row of integer data converted to strings. The two parts are kept in two
 * SparseArrays whose per-type lists grow together. serialize writes a version, the formatted start
 * and end times, then one block for each event type that has entries, in enum order.
 */
package com.tm.speedtest.result;

import android.util.SparseArray;

import com.tm.connectivity.SystemStats;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class TestEventLog {

    private static final int LOG_VERSION = 1;

    /**
     * Parallel to stringsByEvent: index i in a type's time list belongs to row i in its string
     * list, and store appends to both on every call.
     */
    SparseArray<List<Long>> timesByEvent;
    SparseArray<List<List<String>>> stringsByEvent;

    private long endTime;
    private final long startTime;
    /**
     * Base for every stored delta; startTime appears only as the formatted dtS value.
     */
    private final long referenceTime;

    public TestEventLog(long now, long initTime) {
        startTime = now;
        referenceTime = initTime;
        endTime = 0;
        stringsByEvent = new SparseArray<>();
        timesByEvent = new SparseArray<>();
    }

    public enum EventType {
        OnInit(0, "ini"), OnPrepared(1, "pre"), OnVideoStarted(2, "sta"), OnCompletion(3, "com"), OnInfo(4, "inf"), OnError(
                5, "err"), OnTimeOut(6, "tim"), OnVideoSizeChanged(7, "siz"), OnCanceled(8, "can");

        private final int code;
        private final String tag;

        EventType(int bits, String label) {
            code = bits;
            tag = label;
        }

        final int getCode() {
            return code;
        }
    }

    public void record(EventType eventType) {
        // SystemStats.getElapsedRealtime() supplies the timestamp here, so elapsed values use whatever
        // base it returns.
        store(eventType, SystemStats.getElapsedRealtime(), null);
    }

    /**
     * Called with no ints, data is an empty array and an empty row is stored.
     */
    public void record(EventType eventType, int... data) {
        recordAt(eventType, data, SystemStats.getElapsedRealtime());
    }

    /**
     * Each int becomes its decimal string; for example, data {3, 40} gives the row ["3", "40"].
     */
    void recordAt(EventType eventType, int[] data, long timestamp) {

        ArrayList<String> row = new ArrayList<>();

        for (int point : data) {
            row.add(Integer.toString(point));
        }

        store(eventType, timestamp, row);
    }

    private void store(EventType eventType, long timestamp, ArrayList<String> row) {

        // The constructor sets both arrays, and this check records nothing if either is null.
        if (timesByEvent == null || stringsByEvent == null) {
            return;
        }

        List<Long> times = timesByEvent.get(eventType.getCode());
        // Creates the list on a type's first event; the put below stores it, or stores the same
        // list again when it already existed.
        times = times != null ? times : new ArrayList<>();
        times.add(elapsedSince(timestamp));
        timesByEvent.put(eventType.code, times);

        List<List<String>> entries = stringsByEvent.get(eventType.code);
        entries = entries != null ? entries : new ArrayList<>();

        // A null row is stored as an empty list so each time keeps a matching row at the same
        // index.
        if (row == null) {
            entries.add(new ArrayList<>());
        } else {
            entries.add(row);
        }

        stringsByEvent.put(eventType.code, entries);
    }

    private long elapsedSince(long timestamp) {
        // Taking the absolute difference makes the delta non-negative whether the timestamp is
        // before or after referenceTime. For example, reference 1000 with timestamp 1250 gives
        // 250.
        return Math.abs(referenceTime - timestamp);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String serialize() {
        // 512 only presizes the buffer; longer logs still grow it.
        StringBuilder encoded = new StringBuilder(512);
        appendTo(encoded);
        return encoded.toString();
    }

    void appendTo(StringBuilder encoded) {
        encoded.append("v{");
        encoded.append(LOG_VERSION);
        encoded.append("}");

        encoded.append("dtS{");
        encoded.append(DateUtil.formatTimestamp(startTime));
        encoded.append("}");

        encoded.append("dtE{");
        // endTime stays 0 until setEndTime is called, and that 0 is formatted like any other
        // timestamp.
        encoded.append(DateUtil.formatTimestamp(endTime));
        encoded.append("}");

        for (EventType eventType : EventType.values()) {
            appendEvent(encoded, eventType, timesByEvent.get(eventType.getCode()), stringsByEvent.get(eventType.getCode()));
        }
    }

    void appendEvent(StringBuilder encoded, EventType eventType, List<Long> times, List<List<String>> strings) {

        // Types with no recorded times are left out, so the output names only events that
        // occurred.
        if (times != null && !times.isEmpty()) {
            encoded.append(eventType.tag);
            encoded.append("{");
            encoded.append(joinEvent(times, strings, "|"));
            encoded.append("}");
        }
    }

    static String joinEvent(List<Long> times, List<List<String>> strings, String delim) {

        StringBuilder encoded = new StringBuilder();

        // The loop runs over the rows and calls times.get(i), which relies on both lists having
        // equal length as store maintains.
        if (strings == null || strings.isEmpty()) {
            return encoded.toString();
        }

        int count = strings.size();

        for (int i = 0; i < count; i++) {
            appendEntry(times.get(i), strings.get(i), encoded, delim);
        }

        return encoded.toString();
    }

    /**
     * For example, delta 250 with row ["3", "40"] appends x{d{250}v{3|40}}, and an empty row
     * appends x{d{250}}. The returned string is the whole buffer so far, and joinEvent does not
     * use it.
     */
    private static String appendEntry(Long delta, List<String> row, StringBuilder encoded, String delim) {

        encoded.append("x{");

        encoded.append("d{");
        encoded.append(delta);
        encoded.append("}");

        if (row != null && !row.isEmpty()) {
            encoded.append("v{");
            appendJoined(encoded, row, delim);
            encoded.append("}");
        }

        encoded.append("}");

        return encoded.toString();
    }

    /**
     * Puts the delimiter only between items, never after the last one.
     */
    static void appendJoined(StringBuilder encoded, List<String> row, String delim) {
        if (row == null || row.isEmpty()) {
            return;
        }

        int count = row.size();

        for (int i = 0; i < count; i++) {
            encoded.append(row.get(i));
            if (i < count - 1) {
                encoded.append(delim);
            }
        }
    }
}
