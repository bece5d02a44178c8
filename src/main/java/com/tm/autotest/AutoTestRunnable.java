package com.tm.autotest;

import android.os.HandlerThread;

import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;

import java.lang.ref.WeakReference;

class AutoTestRunnable implements Runnable {
	private static final String TAG = AutoTestRunnable.class.getSimpleName();
	private TimeoutTask timeoutTask;
	HandlerThread handlerThread;
	private boolean finished = false;
	WeakReference<AutoTest> listenerRef;
	/** Holds the test until it has started: nothing else refers to it before. */
	private AutoTest client;

	/**
	 * Create a runnable for AutoTest task execution.
	 * 
	 * @param client
	 *            test specific to this task, started and stopped to run the
	 *            task.
	 * @param task
	 *            the task that is being run.
	 * @param listener
	 *            callback when task completes or is cancelled.
	 * @param thread
	 *            can be null
	 */
	AutoTestRunnable(TaskCallback listener, AutoTestTask task, AutoTest client, HandlerThread thread) {
		this.timeoutTask = new TimeoutTask(listener, task);
		if (thread != null) {
			this.handlerThread = thread;
		}
		// The test is held both weakly and strongly. The strong field keeps it alive until run()
		// has started it.
		this.listenerRef = new WeakReference<AutoTest>(client);
		this.client = client;
	}

	AutoTestRunnable(TaskCallback listener, AutoTestTask task, AutoTest client) {
		this(listener, task, client, null);
	}
	
	/**
	 * Finish the task and cancel its timeout.
	 */
	public void finish() {
		Logger.logInfo(TAG, "AutoTestRunnable call finish()");

		// Cancelling with interrupt wakes the timeout from its sleep. Nulling it makes a second
		// finish() harmless.
		if (timeoutTask != null) {
			timeoutTask.cancel(true);
			timeoutTask = null;
		}
		finished = true;
	}

	public void cancel() {
		Logger.logInfo(TAG, "AutoTestRunnable call cancel()");

		// A failing cancel on the test is only logged, and cleanup still runs.
		try {
			if ((listenerRef != null) && (listenerRef.get() != null)) {
				listenerRef.get().cancel();
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}

		cleanup();
	}

	private void cleanup() {
		if (listenerRef != null) {
			if (listenerRef.get() != null) {
				listenerRef.get().release();
			}

			listenerRef.clear();
			listenerRef = null;
		}

		// Only a live handler thread is stopped. Nulling it makes a repeated cleanup do nothing.
		if ((handlerThread != null) && (handlerThread.isAlive())) {
			handlerThread.interrupt();
			handlerThread.quit();
			handlerThread = null;
		}

		finished = true;
	}

	@Override
	public void run() {
		try {
			if ((listenerRef != null) && (listenerRef.get() != null)) {

				if (timeoutTask != null) {
					timeoutTask.execute();
				}

				listenerRef.get().start();
			}
			// From here only the weak reference remains, so cancel() and cleanup() skip a test
			// that has been collected.
			client = null;

			// Blocks this thread, polling every 500 ms, until finish() or cancel() sets finished.
			// An interrupt does not end the wait.
			while (!finished) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}

			Logger.logInfo(TAG, "run() end");

		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

}
