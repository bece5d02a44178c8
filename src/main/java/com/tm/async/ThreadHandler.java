/*
 * Builds a Handler bound to a freshly started HandlerThread and blocks the constructing thread
 * until that thread's looper is prepared.
 */
package com.tm.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Semaphore;

public class ThreadHandler extends Handler {
    ThreadHandler(String name) {
        this(name, 0);
    }

    ThreadHandler(String name, int priority) {
        super(startLooperThread(name, priority));
    }

    private static Looper startLooperThread(String name, int priority) {
        final Semaphore semaphore = new Semaphore(0);
        HandlerThread thread = new HandlerThread(name, priority) {
            @Override
            protected void onLooperPrepared() {
                semaphore.release();
            }
        };
        thread.start();
        // Waiting until onLooperPrepared releases the permit means getLooper returns a prepared
        // looper; the wait ignores interrupts.
        semaphore.acquireUninterruptibly();
        return thread.getLooper();
    }

}
