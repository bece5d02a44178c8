/*
 * TaskQueue picks a task through shouldRun, then calls process and finish.
 */
package com.tm.consent;

public interface Task {
    void process(MeasurementStore connection) throws Exception;

    boolean shouldRun() throws Exception;

    void finish() throws Exception;
}
