package com.tm.monitoring.calllog;

import com.tm.timeutil.DateUtil;

/**
 * One call of the platform call log. The number is kept only as the hash CallTracker makes of its
 * last six digits, so a log entry can be matched with a tracked call.
 */
public class CallLogEntry {
    private final long date;
    private final int duration;
    private final int callType;
    private final String numberHash;
    /**
     * Onset time of the tracked call this entry was matched with; -1 while unmatched.
     */
    private long matchedSubscription = -1;

    /**
     * Package-private. A null numberHash stands for an unknown number and leaves the nr tag out of
     * appendTo.
     */
    CallLogEntry(long date, int duration, int callType, String numberHash) {
        this.date = date;
        this.duration = duration;
        this.callType = callType;
        this.numberHash = numberHash;
    }

    /**
     * Start of the call in epoch milliseconds.
     */
    public long getDate() {
        return date;
    }

    /**
     * Duration in seconds; 0 for calls that were not connected.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * The call log type: 1 incoming, 2 outgoing, 3 missed and so on, as in CallLog.Calls.
     */
    public int getCallType() {
        return callType;
    }

    public String getNumberHash() {
        return numberHash;
    }

    /**
     * Any value but -1 adds the tm tag to appendTo; passing -1 makes the entry read as unmatched
     * again.
     */
    public void setMatchedSubscription(long onsetTime) {
        this.matchedSubscription = onsetTime;
    }

    /**
     * Appends a lean human readable representation to given string-builder; the number hash and
     * the match time only when they are known.
     */
    public void appendTo(StringBuilder sb) {
        // A matched 12 s outgoing call gives CL{t{start}du{12}ty{2}nr{hash}tm{onset}}.
        sb.append("CL{");
        sb.append("t{");
        sb.append(DateUtil.formatTimestamp(date));
        sb.append("}");
        sb.append("du{");
        sb.append(duration);
        sb.append("}");
        sb.append("ty{");
        sb.append(callType);
        sb.append("}");
        if (numberHash != null) {
            sb.append("nr{");
            sb.append(numberHash);
            sb.append("}");
        }
        if (matchedSubscription != -1) {
            sb.append("tm{");
            sb.append(DateUtil.formatTimestamp(matchedSubscription));
            sb.append("}");
        }
        sb.append("}");
    }
}
