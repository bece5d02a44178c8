/*
 * Connection event that also reports why a speed test was skipped, appending the skip reason's
 * integer form after the base fields. The reason defaults to NONE, and setSkipReason returns the
 * event so calls can be chained.
 */
package com.tm.call.event;

import com.tm.autotest.AutoTestTask;
import com.tm.message.JsonBuilder;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

public class SpeedTestEvent extends ConnectionEvent {
    SpeedTestListener.SkipReason skipReason = SpeedTestListener.SkipReason.NONE;

    public SpeedTestEvent(AutoTestTask task) {
        super(task);
    }

    public SpeedTestEvent setSkipReason(SpeedTestListener.SkipReason code) {
        this.skipReason = code;
        return this;
    }

    @Override
    public void writeTo(JsonBuilder jb) {
        super.writeTo(jb);
        jb.putInt("skipReason", skipReason.toInteger());
    }
}
