/*
 * Holds one speed test log line as timestamp, message and extras attributes. Unlike ApiCallEvent
 * it writes these as flat fields straight into the caller's builder; SpeedTestLogBuffer wraps a
 * list of them.
 */
package com.tm.tasklog;

import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

public class SpeedTestEvent extends AttributeStore implements Reportable {

    public SpeedTestEvent(long timestamp, String message, String extras) {
        // The long is boxed to Long, which getTimestamp casts back.
        this.putAttribute("timestamp", timestamp);
        this.putAttribute("message", message);
        this.putAttribute("extras", extras);
    }

    public Long getTimestamp() {
        return (Long) this.getAttribute("timestamp");
    }

    public String getMessage() {
        return (String) this.getAttribute("message");
    }

    public String getExtras() {
        return (String) this.getAttribute("extras");
    }

    @Override
    public void writeTo(JsonBuilder builder) {
        builder.putTimestamp("timestamp", this.getTimestamp()).putString("message", this.getMessage()).putString("extras", this.getExtras());
    }

}
