/*
 * Keeps the last 100 (timestamp, value) samples in a ring buffer: addSample appends until 100 are
 * stored, then overwrites from slot 0. A sample less than 1000 after the previously written one is
 * dropped. serialize renders every stored sample as text.
 */
package com.tm.qos;

import com.tm.consent.DataCodec;

import java.util.ArrayList;
import java.util.List;

public class SampleHistory {
    private final int capacity = 100;
    private int nextIndex = 0;
    protected List<Sample> samples = new ArrayList<>(capacity);
    private boolean wrapped;

    private class Sample {
        private long timestamp;
        private int value;

        public Sample(long timestamp, int value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public int getValue() {
            return this.value;
        }
    }

    public SampleHistory() {
        this.wrapped = false;
    }

    public void addSample(long timestamp, int value) {
        List<Sample> list = this.samples;
        if (list != null) {
            int count = this.nextIndex;
            // Right after a wrap nextIndex is 0, so the spacing check is skipped and the next
            // sample is always accepted.
            if (count <= 0 || timestamp - list.get(count - 1).getTimestamp() >= 1000) {
                Sample sample = new Sample(timestamp, value);
                // Once the buffer is full, overwrite the oldest slot instead of growing
                if (this.wrapped) {
                    this.samples.set(this.nextIndex, sample);
                } else {
                    this.samples.add(this.nextIndex, sample);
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

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append("v{1}");
        // Samples are written in slot order, so after a wrap the output starts at slot 0 rather
        // than at the oldest sample.
        for (Sample s : this.samples) {
            appendSample(sb, s);
        }
        return sb.toString();
    }

    private void appendSample(StringBuilder sb, Sample sample) {
        sb.append("ss{");
        sb.append(DataCodec.formatHex(sample.getTimestamp(), false));
        sb.append("|");
        sb.append(sample.getValue());
        sb.append("}");
    }
}
