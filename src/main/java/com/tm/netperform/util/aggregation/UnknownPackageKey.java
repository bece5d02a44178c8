package com.tm.netperform.util.aggregation;

import com.tm.message.JsonBuilder;

/** Specialized version of {@link PackageDayHourKey} that represents traffic from "unknown" packages. */
public class UnknownPackageKey extends PackageDayHourKey {
    /**
     * Uses the name "unknown", so it equals a PackageDayHourKey built with a null or "unknown"
     * name only if classes match; they do not, because equals compares classes.
     */
    public UnknownPackageKey(long millisTimestamp) {
        super("unknown", millisTimestamp);
    }

    @Override
    public void writeTo(JsonBuilder writer) {
        // Omits the package field, writing only day and hour.
        writer.putInt("doy", day);
        writer.putInt("hod", hour);
    }
}
