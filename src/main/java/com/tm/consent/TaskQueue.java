/*
 * Gathers tasks, selects those whose shouldRun returns true, and runs them one after another on
 * the IO scheduler against the shared MeasurementStore. One static permit lets only a single batch
 * run at a time across all queues. A call that finds the permit taken discards this queue's tasks
 * instead. getBackoffMillis is a separate static delay value.
 */
package com.tm.consent;

import com.tm.monitoring.Monitor;
import com.tm.async.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TaskQueue {

    /**
     * Acquired in runPendingTasks and released only at the end of TaskRunner.run, so it stays held
     * while the batch runs on the IO thread.
     */
    final static Semaphore runLock = new Semaphore(1);

    private List<Task> tasks = new ArrayList<>();
    private final MeasurementStore connection;
    private static Long backoffMillis = null;

    /**
     * Manage a queue of tasks to be executed
     *
     * @param connection store handed to the tasks
     */
    public TaskQueue(MeasurementStore connection) {
        super();
        this.connection = connection;
    }

    public static long getBackoffMillis() {
        // two minutes on the first call, fifteen minutes afterwards
        if (backoffMillis == null)
            backoffMillis = 120000L;
        else
            backoffMillis = 900000L;
        return backoffMillis;
    }
    
    /**
     * Null tasks are ignored and return false.
     */
    public boolean addTask(Task task) {
        boolean result = false;
        if (task != null) {
            result = tasks.add(task);
        }
        return result;
    }

    public boolean runPendingTasks() {
        boolean result = false;
        // Readiness is checked on the calling thread before the hand-off; tasks stay in the list
        // after a start, so a later call checks them again.
        if (runLock.tryAcquire()) {
            final List<Task> tasksToRun = collectReady();
            Schedulers.getIoScheduler().execute(new TaskRunner(tasksToRun));
            result = true;
        } else {
            // While another batch holds the permit, pending tasks are dropped, not kept for the
            // next call, and false is returned.
            tasks.clear();
        }
        return result;
    }

    private List<Task> collectReady() {
        final List<Task> result = new ArrayList<>();
        for (final Task task : this.tasks) {
            if (isReady(task)) {
                result.add(task);
            }
        }
        return result;
    }

    private boolean isReady(Task task) {
        boolean retVal = false;
        try {
            // A shouldRun that throws is logged and treated as not ready.
            retVal = task.shouldRun();
        } catch (Exception e) {
            logError(e);
        }
        return retVal;
    }

    private void logError(final Exception e) {
        Monitor.logError(e);
    }


    private class TaskRunner implements Runnable {
        private List<Task> pending;

        TaskRunner(final List<Task> tasksToRun) {
            this.pending = tasksToRun;
        }

        @Override
        public void run() {
            try {
                // Nothing runs when the store is null or not writable, but the finally still
                // releases the permit.
                if (connection != null && connection.isWritable()) {
                    for (final Task task : pending) {
                        // Each step logs its own exception, so finish runs even if process threw,
                        // and one task's failure does not stop the rest.
                        startTask(task);
                        finishTask(task);
                    }
                }
            } finally {
                runLock.release();
            }
        }

        private void finishTask(final Task task) {
            try {
                task.finish();
            } catch (final Exception e) {
                logError(e);
            }
        }

        private void startTask(final Task task) {
            try {
                task.process(connection);
            } catch (final Exception e) {
                logError(e);
            }
        }

    }
}
