package com.tm.monitoring;

import com.tm.consent.MeasurementStore;
import com.tm.consent.Task;
import com.tm.consent.TaskQueue;

/**
 * One run over the monitor component: its parts store their pending data through a TaskQueue on
 * the measurement store, and the periodic upload is sent when due or when forced. Without a
 * component or a store nothing happens.
 */
public class MonitoringTasks {

    private final TelemetryMonitor component;
    private final MeasurementStore store;

    MonitoringTasks(TelemetryMonitor component, MeasurementStore store) {
        this.component = component;
        this.store = store;
    }

    public void run(boolean forceUpload) {
        if (component == null || store == null) {
            return;
        }
        try {
            // A new queue on the given store for every run.
            final TaskQueue queue = new TaskQueue(store);
            for (Task task : component.getTasks()) {
                queue.addTask(task);
            }
            // The tasks run first, so their data is stored before any upload in this run.
            queue.runPendingTasks();

            if (forceUpload) {
                // A forced upload skips the due check; sendConfig fills the empty config with the
                // debug info text.
                component.sendConfig(new com.tm.diagnostics.UploadConfig());
            } else {
                component.sendIfDue();
            }
        } catch (Exception e) {
            // Any failure ends the run, including the upload, and is only logged.
            Monitor.logError(e);
        }
    }
}
