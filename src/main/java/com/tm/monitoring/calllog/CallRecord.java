/*
 * Holds one call phase's measurements and renders them as compact text: the traffic counters,
 * signal and timestamps taken at the phase's start and end, plus the snapshots, connect times and
 * JSON extras gathered in between. Each value is printed as a short label followed by the value in
 * braces. appendTo is left to subclasses, which can call appendRecord with "start" or "end" to
 * print either half. The end counters and end signal begin equal to the start values, so a phase
 * whose end setters never run shows no change.
 */
package com.tm.monitoring.calllog;

import com.tm.message.JsonBuilder;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents one phase of a call containing a list of CallSnapshot entries
 * representing the course of the call.
 */
public abstract class CallRecord {
    /**
     * Both times stay -1 until setStartTime or setEndTime is called.
     */
    private long startTime;
    private long endTime;
    private long startRxBytes;
    private long endRxBytes;
    private long startTxBytes;
    private long endTxBytes;
    private int startSignal;
    private int endSignal;
    private int wifiState;
    private boolean mrabActive;
    /**
     * Snapshots in insertion order; addEvent keeps out entries equal to one already stored.
     */
    private ArrayList<CallSnapshot> events = new ArrayList<>();
    private List<Long> connectTimes;
    private JsonBuilder startExtras, endExtras;
    private int sessionId = -1;

    /**
     * A null snapshot leaves the event list empty. The end values are seeded from the start values
     * so that end minus start is zero until the tracker calls the end setters.
     */
    CallRecord(long startRxBytes, long startTxBytes, CallSnapshot snapshot, int startSignal, int wifiState, int sessionId) {
        if (snapshot != null) {
            this.events.add(snapshot);
        }
        this.startTime = -1;
        this.endTime = -1;

        this.startRxBytes = startRxBytes;
        this.endRxBytes = startRxBytes;
        this.startTxBytes = startTxBytes;
        this.endTxBytes = startTxBytes;
        this.startSignal = startSignal;
        this.endSignal = startSignal;
        this.wifiState = wifiState;
        this.connectTimes = new ArrayList<>();
        this.mrabActive = false;
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setMrabActive(boolean isActive) {
        this.mrabActive = isActive;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long mStartTime) {
        this.startTime = mStartTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Rounds the phase length to whole seconds through a float division: start 1000 and end 3600
     * give 2600 / 1000 = 2.6, which rounds to 3, where integer division would give 2.
     */
    public int getDuration() {
        float timeSeconds = (this.endTime - this.startTime) / 1000.0f;
        return Math.round(timeSeconds);
    }

    public long getStartRxBytes() {
        return this.startRxBytes;
    }

    public void setEndRxBytes(long endRxBytes) {
        this.endRxBytes = endRxBytes;
    }

    public long getStartTxBytes() {
        return this.startTxBytes;
    }

    public void setEndTxBytes(long endTxBytes) {
        this.endTxBytes = endTxBytes;
    }

    public int getStartSignal() {
        return this.startSignal;
    }

    public void setEndSignal(int endSignal) {
        this.endSignal = endSignal;
    }

    /**
     * Relies on CallSnapshot's equals, so a snapshot offered again by several feeds is stored
     * once; the check scans the whole list.
     */
    public void addEvent(CallSnapshot event) {
        if (this.events.contains(event)) {
            return;
        }
        this.events.add(event);
    }

    public void addConnectTime(Long connectTime) {
        this.connectTimes.add(connectTime);
    }

    /**
     * Appends this phase's record to the given string-builder.
     */
    public abstract void appendTo(StringBuilder sb);

    /**
     * Creates and appends a lean human readable representation
     * to given string-builder.
     *
     * @param sb     target string-builder
     * @param suffix "start" or "end" part to append
     */
    protected void appendRecord(StringBuilder sb, String suffix) {
        // The session id leads both halves. A suffix other than "start" or "end" writes only this
        // part.
        sb.append("sid");
        sb.append("{");
        sb.append(sessionId);
        sb.append("}");

        if (suffix.equals("start")) {
            sb.append("Ts");
            sb.append("{");
            sb.append(DateUtil.formatTimestamp(this.startTime));
            sb.append("}");
            sb.append("RBs");
            sb.append("{");
            sb.append(this.startRxBytes);
            sb.append("}");
            sb.append("TBs");
            sb.append("{");
            sb.append(this.startTxBytes);
            sb.append("}");
            sb.append("STs");
            sb.append("{");
            sb.append(this.startSignal);
            sb.append("}");

            sb.append("WS");
            sb.append("{");
            sb.append(this.wifiState);
            sb.append("}");

            // Each snapshot appends its own text, in the order it was added.
            for (CallSnapshot event : this.events) {
                event.appendTo(sb);
            }
            // Every connect time is followed by a separator, the last one included; the whole
            // block is left out when no connect time was recorded.
            if (connectTimes.size() > 0) {
                sb.append("CCT");
                sb.append("{");
                for (Long connectTime : connectTimes) {
                    sb.append(DateUtil.formatTimestamp(connectTime));
                    sb.append("|");
                }
                sb.append("}");
            }
            sb.append("MRAB");
            sb.append("{");
            sb.append(this.mrabActive ? "1" : "0");
            sb.append("}");

            // StringBuilder.append(Object) writes the text null if no start extras were set.
            sb.append(this.startExtras);

        } else if (suffix.equals("end")) {
            // The end half carries no events, connect times, wifi state or MRAB flag.
            sb.append("Te");
            sb.append("{");
            sb.append(DateUtil.formatTimestamp(this.endTime));
            sb.append("}");
            sb.append("RBe");
            sb.append("{");
            sb.append(this.endRxBytes);
            sb.append("}");
            sb.append("TBe");
            sb.append("{");
            sb.append(this.endTxBytes);
            sb.append("}");
            sb.append("STe");
            sb.append("{");
            sb.append(this.endSignal);
            sb.append("}");
            sb.append(endExtras);
        }
    }

    /**
     * The tracker sets start extras when a phase begins and end extras when it closes the call.
     */
    void setStartExtras(JsonBuilder startExtras) {
        this.startExtras = startExtras;
    }

    void setEndExtras(JsonBuilder endExtras) {
        this.endExtras = endExtras;
    }

    JsonBuilder getStartExtras() {
        return startExtras;
    }
}
