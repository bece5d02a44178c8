package com.tm.async;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * Scheduling interface backed by some kind of {@link Handler}.
 */
public abstract class HandlerScheduler implements TaskExecutor {
    /**
     * <p>
     * Equivalent to {@code schedule(run, 0, MILLISECONDS)}.
     * </p>
     *
     * @param run Runnable task to run
     * @return cancelable that allows the task to be cancelled
     */
    @Override
    public Cancelable execute(Runnable run) {
        // A zero delay still goes through the handler queue, so the task runs on the handler
        // thread later, never inline on the caller's thread.
        return schedule(run, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules the specified task to be performed by the handler after a delay.
     *
     * @param run   Runnable task to run
     * @param delay time before run is executed
     * @param unit  unit of time for the delay arg
     * @return cancelable that allows the task to be cancelled
     * @see Handler#postDelayed(Runnable, long)
     */
    public abstract Cancelable schedule(Runnable run, long delay, TimeUnit unit);

    /**
     * schedules the specified task to run repeatedly by the handler with the specified period between runs of the task.
     *
     * @param run    the task to repeat at a fixed schedule
     * @param period task period
     * @param unit   unit of time for the period argument
     * @return a cancelable task allowing the recurring execution to be cancelled
     */
    public abstract Cancelable schedulePeriodic(Runnable run, long period, TimeUnit unit);

    /**
     * Gets the underlying scheduling {@link Handler}.
     *
     * @return the handler running the tasks scheduled on this {@link HandlerScheduler}
     */
    public abstract Handler getHandler();
}
