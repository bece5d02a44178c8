/*
 * Collects SpeedTestEvents for one report, capped at 1100 entries including a final marker, and
 * writes them with version 1 under "e" inside a SpeedTestLog object.
 */
package com.tm.tasklog;

import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestLogBuffer implements Reportable {

    /**
     * 715 only presizes the list; it grows to the 1100 cap.
     */
    List<SpeedTestEvent> entries = new ArrayList<>(715);

    public SpeedTestLogBuffer() {
    }

    public boolean addEntry(SpeedTestEvent entry) {
        // Example: at 1098 entries an add makes 1099 and appends the marker, giving 1100; later
        // adds return false.
        if (this.entries.size() < 1099) {
            this.entries.add(entry);
            // the last slot holds a marker that the buffer is full
            if (this.entries.size() == 1099) {
                this.entries.add(new SpeedTestEvent(-1L, "SpeedTestLog", "Maximum log capacity reached [1100]"));
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void writeTo(JsonBuilder builder) {
        JsonBuilder speedTestLog = new JsonBuilder();
        speedTestLog.putInt("v", 1);
        speedTestLog.putWritables("e", this.entries);
        builder.putObject("SpeedTestLog", speedTestLog);
    }

    public boolean hasEntries() {
        return !this.entries.isEmpty();
    }

}
