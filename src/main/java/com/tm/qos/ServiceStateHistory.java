/*
 * Keeps up to 120 CellSignalInfo readings in a ring buffer and drops readings less than 1000 after
 * the previously written one. serialize outputs a thinned recent subset: selectRecentIndices walks
 * back from the newest slot to pick up to 30 entries, and they are emitted oldest first. Each
 * entry is written as i{time}nwop{operator} followed by the reading's own report.
 */
package com.tm.qos;

import com.tm.timeutil.DateUtil;
import com.tm.signal.cell.CellSignalInfo;

import java.util.ArrayList;
import java.util.List;

public class ServiceStateHistory {
    private final int capacity = 120;
    private final int recentCount = 30;
    private int nextIndex = 0;
    protected List<Entry> samples = new ArrayList<>(capacity);
    private boolean wrapped;

    private class Entry {
        private CellSignalInfo info;
        private int type;
        private long timestamp;

        public Entry(long timestamp, CellSignalInfo info, int type) {
            this.timestamp = timestamp;
            this.info = info;
            this.type = type;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public CellSignalInfo getInfo() {
            return this.info;
        }
    }

    public ServiceStateHistory() {
        this.wrapped = false;
    }

    /**
     * Null readings are ignored; right after a wrap nextIndex is 0, so the spacing check is
     * skipped.
     */
    public void addEntry(CellSignalInfo info) {
        if (info != null) {
            long timestamp = info.getTimestamp();
            int type = info.getNetwork().getCode();
            List<Entry> list = this.samples;
            if (list != null) {
                int count = this.nextIndex;
                if (count <= 0 || timestamp - list.get(count - 1).getTimestamp() >= 1000) {
                    Entry entry = new Entry(timestamp, info, type);
                    // Once the buffer is full, overwrite the oldest slot instead of growing
                    if (this.wrapped) {
                        this.samples.set(this.nextIndex, entry);
                    } else {
                        this.samples.add(this.nextIndex, entry);
                    }
                    int next = this.nextIndex + 1;
                    this.nextIndex = next;
                    if (next == capacity) {
                        this.nextIndex = 0;
                        this.wrapped = true;
                    }
                }
            }
        }
    }

    public String serialize() {
        ArrayList<Integer> samplesIndices = selectRecentIndices();
        StringBuilder sb = new StringBuilder();
        sb.append("v{1}");
        int size = samplesIndices.size();
        // Indices were collected newest first, so iterating from the end writes the oldest
        // selected entry first.
        while (size > 0) {
            appendEntry(sb, this.samples.get(samplesIndices.get(size - 1).intValue()));
            size--;
        }
        return sb.toString();
    }

    /**
     * Takes the 10 newest entries, then only entries at least 5000 older than the last one taken.
     * It stops at 30 entries or once every stored slot has been visited. Example: with readings
     * every 1000, it keeps the 10 newest and then every fifth, reaching 30 at the 110th entry
     * back.
     */
    private ArrayList<Integer> selectRecentIndices() {
        ArrayList<Integer> samplesIndices = new ArrayList<>(recentCount);
        Long timestampRelative = Long.valueOf(0);
        // Walk backwards from the newest entry without moving the write position
        int cursor = this.nextIndex;
        for (int i = 0; i < capacity; i++) {
            int slot = cursor;
            // At slot 0 the walk ends if the buffer has not yet filled; otherwise it continues
            // from the last slot, 119.
            if (slot <= 0) {
                if (!this.wrapped) {
                    return samplesIndices;
                }
                slot = capacity;
                cursor = capacity;
            }
            int index = slot - 1;
            cursor = index;
            if (i < 10) {
                timestampRelative = Long.valueOf(this.samples.get(index).getTimestamp());
                samplesIndices.add(Integer.valueOf(index));
            } else {
                long currentTimestamp = this.samples.get(index).getTimestamp();
                if (timestampRelative.longValue() - currentTimestamp >= 5000) {
                    samplesIndices.add(Integer.valueOf(index));
                    timestampRelative = Long.valueOf(this.samples.get(index).getTimestamp());
                }
            }
            if (samplesIndices.size() == recentCount) {
                return samplesIndices;
            }
        }
        return samplesIndices;
    }

    private void appendEntry(StringBuilder sb, Entry entry) {
        CellSignalInfo info = entry.getInfo();
        if (info != null) {
            sb.append("i{");
            sb.append(DateUtil.formatTimestamp(entry.getTimestamp()));
            sb.append("}");
            sb.append("nwop{");
            sb.append(info.getSource().getOperatorName());
            sb.append("}");
            sb.append(info.toReport());
        }
    }
}
