/*
 * Checks that a time span has a positive start and end, with the end after the start, and throws
 * IllegalArgumentException naming every rule that fails.
 */
package com.tm.monitoring;

import com.tm.timeutil.TimeSpan;

public class TimestampValidator {

    static void validate(TimeSpan timeSpan) {
        validateRange(timeSpan.getStart(), timeSpan.getEnd());
    }

    static void validateRange(final long start, final long end) {
        String message = "";

        if (start <= 0L) {
            message += "start timestamp have to be in a positive range; ";
        }

        if (end <= 0L) {
            message += "stop timestamp have to be in a positive range; ";
        }

        if (end <= start) {
            message += "stop timestamp should be bigger than the start timestamp; ";
        }

        // Each failed check appends text, so any non-empty message means the span is invalid; for
        // example, start 5 and end 5 fail only the ordering check.
        if (message.length() > 1) {
            throw new IllegalArgumentException("Invalid timestamps " + message);
        }
    }
}
