/*
 * Extends a connection event with call start and end status codes, call timestamps and the dialed
 * numbers. writeTo writes the base fields first, then merges these values into the same object,
 * with the numbers as an array of {"number": value} entries.
 */
package com.tm.call.event;

import com.tm.autotest.AutoTestTask;
import com.tm.message.JsonBuilder;

import java.util.Arrays;

public class CallStatusEvent extends ConnectionEvent {
    private String[] numbers = { "" };
    /**
     * Status codes and timestamps default to -1 and are written that way when no setter was
     * called.
     */
    private int startStatus = -1;
    private int endStatus = -1;
    private long startTs = -1;
    private long endTs = -1;

    public CallStatusEvent(AutoTestTask task) {
        super(task);
    }

    @Override
    public void updateFrom(AutoTestTask task) {
        super.updateFrom(task);
    }

    public void setNumbers(String[] numbers) {
        this.numbers = numbers;
    }

    public void setStartStatus(int status) {
        this.startStatus = status;
    }

    public void setEndStatus(int status) {
        this.endStatus = status;
    }

    public void setStartTs(long init) {
        this.startTs = init;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    @Override
    public void writeTo(JsonBuilder jb) {
        super.writeTo(jb);

        JsonBuilder retriens = new JsonBuilder();
        retriens.putInt("css", this.startStatus)
                .putInt("cse", this.endStatus)
                .putTimestamp("cstartTs", this.startTs)
                .putTimestamp("cendTs", this.endTs);

        // numbers must be non-null here because Arrays.asList rejects a null array, and the
        // default is a single empty string.
        retriens.putMapped("numbers", Arrays.asList(this.numbers), CallStatusEvent::toNumberEntry);
        jb.merge(retriens);
    }

    private static JsonBuilder toNumberEntry(String val) {
        return new JsonBuilder().putString("number", val);
    }
}
