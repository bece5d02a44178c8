package com.tm.async;

import android.os.Handler;
import android.os.Looper;

import com.tm.monitoring.Monitor;

import java.util.concurrent.TimeUnit;

/**
 * Scheduling interface backed by a Looper.
 */
public final class LooperScheduler extends HandlerScheduler {
    /**
     * All task state is touched from the handler thread only, except paused, which callers on
     * other threads may set or read without synchronization.
     */
    private final Handler handler;
    private volatile boolean paused = false;

    LooperScheduler(Handler handler) {
        if (handler == null) throw new NullPointerException("handler == null");
        this.handler = handler;
    }

    @Override
    public Cancelable schedule(Runnable run, long delay, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");
        ScheduledTask scheduledTask = new ScheduledTask(handler, run);
        // While paused, the returned task is never posted, so it will not run even after
        // restartIfShutdown; only tasks submitted after resuming are queued.
        postUnlessPaused(scheduledTask, unit.toMillis(delay));
        return scheduledTask;
    }

    @Override
    public Cancelable schedulePeriodic(Runnable run, long period, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");
        RepeatingTask repeatingTask = new RepeatingTask(handler, run, period, unit);
        // The first run waits one full period; it is not run immediately.
        postUnlessPaused(repeatingTask, unit.toMillis(period));
        return repeatingTask;
    }

    private void postUnlessPaused(Runnable run, long delay) {
        if (paused) return;
        handler.postDelayed(run, delay);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void restartIfShutdown() {
        // Clears the pause flag only; tasks dropped or removed during shutdown are not requeued.
        paused = false;
    }

    @Override
    public void shutdown() {
        // The flag is set at once; the queue purge is posted rather than run directly, so it
        // happens on the handler thread, after tasks already queued ahead of this call.
        paused = true;
        handler.post(this::cancelPending);
    }

    private void cancelPending() {
        // A null token removes every pending callback and message on this handler, including ones
        // posted by other users of the same handler.
        handler.removeCallbacksAndMessages(null);
    }

    // ============================
    // =========== PUBLIC =========
    // ============================
    public static LooperScheduler create(Looper looper) {
        // Each call creates a new Handler and scheduler; callers wanting a shared one use
        // Schedulers.
        return new LooperScheduler(new Handler(looper));
    }

    // ============================
    // ========== PRIVATE =========
    // ============================

    /**
     * A runnable task that runs on the Looper based on a delay from creation.
     */
    private static class ScheduledTask implements Cancelable, Runnable {
        private final Handler handler;
        private final Runnable task;
        private boolean cancelled = false;

        ScheduledTask(Handler handler, Runnable task) {
            this.handler = handler;
            this.task = task;
        }

        @Override
        public void run() {
            // the task may already have been dequeued when cancel() removed the callbacks
            if (cancelled) return;
            // catch everything so a failing task does not take down the handler thread
            try {
                task.run();
            } catch (Throwable throwable) {
                Monitor.logThrowable(throwable);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            // The flag covers a task already dequeued but not yet run; removeCallbacks covers one
            // still waiting.
            handler.removeCallbacks(this);
        }
    }

    private static final class RepeatingTask extends ScheduledTask {
        private final long periodMs;
        private final TimeUnit unit;

        RepeatingTask(Handler handler, Runnable task, long period, TimeUnit unit) {
            super(handler, task);
            this.periodMs = period;
            this.unit = unit;
        }

        @Override
        public void run() {
            super.run();
            // Rescheduling happens after the task finishes, so the period is measured from the end
            // of one run to the start of the next, and it drifts by each run's duration.
            if (!super.cancelled) {
                reschedule();
            }
        }

        private void reschedule() {
            // periodMs holds the period in the given unit, not milliseconds; unit.toMillis
            // converts it, for example 2 SECONDS gives 2000.
            super.handler.postDelayed(this, unit.toMillis(periodMs));
        }
    }
}
