/*
 * A report entry that records a reason, the wall-clock time of construction and optional extra
 * values. writeTo emits them as the fields "rsn" and "ts", plus "ext" when extras exist.
 */
package com.tm.netperf.task;

import com.tm.connectivity.SystemStats;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

import java.util.Arrays;

/**
 * A report entry holding a reason code, the current time taken at construction, and optional
 * extra values.
 */
public class ErrorEvent implements Reportable {

    private Reason reason;
    private final long timestamp;
    private Object[] args;

    public ErrorEvent(Reason reason) {
        this.reason = reason;
        this.timestamp = SystemStats.getCurrentTimeMillis();
    }

    /**
     * Replaces any earlier extras and returns the same instance, so it can be chained after the
     * constructor.
     */
    public ErrorEvent withArgs(Object... args) {
        this.args = args;

        return this;
    }

    public static ErrorEvent ofException(int code, Exception e) {
        // The extras are the code as text and the exception's message; for example, 502 and
        // "timeout" give the ext values "502" and "timeout".
        return new ErrorEvent(Reason.INNER_EXCEPTION).withArgs(String.valueOf(code), e.getMessage());
    }

    @Override
    public void writeTo(JsonBuilder builder) {
        builder.putInt("rsn", reason.getCode()).putTimestamp("ts", timestamp);
        // Skipped when no extras were set or an empty array was passed.
        if (args != null && args.length > 0) {
            builder.putJoinedValues("ext", Arrays.asList(args));
        }
    }

    public enum Reason {
        UNKNOWN(-1), DATA_LIMIT_REACHED(0), DURATION_LIMIT_REACHED(1), INNER_EXCEPTION(2);

        private int code;

        Reason(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }
}
