/*
 * Holds the process-wide schedulers, and each one is created lazily on first request: a
 * main-thread looper scheduler, an event scheduler on its own looper thread, and pooled executors
 * for I/O and computation work. Every getter creates and reads its field while holding the
 * Schedulers class monitor, so concurrent first calls get one shared instance. pauseAll and
 * resumeAll act on the event, I/O and computation schedulers only; the main scheduler is never
 * paused here.
 */
package com.tm.async;

import android.os.Looper;

public class Schedulers {
    // =============================
    // ========== MEMBERS ==========
    // =============================
    static HandlerScheduler mainScheduler;
    static HandlerScheduler eventScheduler;
    static TaskExecutor ioScheduler;
    static TaskExecutor computationScheduler;

    /**
     * Throwing here also blocks reflective instantiation, which leaves the class as a holder of
     * static accessors only.
     */
    private Schedulers() {
        throw new IllegalStateException("No instances!");
    }

    // =============================
    // ========== PUBLIC ===========
    // =============================

    public static HandlerScheduler getMainScheduler() {
        synchronized (Schedulers.class) {
            if (mainScheduler == null)
                mainScheduler = LooperScheduler.create(Looper.getMainLooper());
        }
        return mainScheduler;
    }

    public static TaskExecutor getComputationScheduler() {
        synchronized (Schedulers.class) {
            if (computationScheduler == null)
                computationScheduler = new PooledTaskExecutor("NPComputationThread");
        }
        return computationScheduler;
    }

    public static TaskExecutor getIoScheduler() {
        synchronized (Schedulers.class) {
            if (ioScheduler == null)
                ioScheduler = new PooledTaskExecutor("NPIOThread", 8);
        }
        return ioScheduler;
    }

    public static HandlerScheduler getEventScheduler() {
        synchronized (Schedulers.class) {
            if (eventScheduler == null)
                eventScheduler = new LooperScheduler(new ThreadHandler("NPEventThread"));
        }
        return eventScheduler;
    }

    /**
     * Restarting goes through the getters, so a scheduler that was never requested is created here
     * just to be restarted.
     */
    public static void resumeAll() {
        synchronized (Schedulers.class) {
            getEventScheduler().restartIfShutdown();
            getIoScheduler().restartIfShutdown();
            getComputationScheduler().restartIfShutdown();
        }
    }

    /**
     * The same holds for pausing: calling this before any getter still creates all three, and for
     * the event scheduler shutdown only sets its paused flag and posts a purge of its queue.
     */
    public static void pauseAll() {
        synchronized (Schedulers.class) {
            getEventScheduler().shutdown();
            getIoScheduler().shutdown();
            getComputationScheduler().shutdown();
        }
    }
}
