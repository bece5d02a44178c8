package com.tm.netperf.task;

/**
 * Abstract base class for tasks that are cancellable.
 */
public abstract class CancellableTask implements Runnable {

    /**
     * Cancel the task.
     */
    public abstract void cancel();
}
