/*
 * Waits in the background for the task's timeoutSeconds, polling every 500 ms. If not cancelled by
 * then, it cancels the task's runnable, marks the task EXTERNAL_TIMEOUT and reports it aborted to
 * the listener, and a timeout of -1 waits for nothing.
 */
package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.autotest.AutoTestTypes.TaskState;
import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;

class TimeoutTask extends AsyncTask {

	private TaskCallback listener;
	private AutoTestTask task;

	TimeoutTask(TaskCallback listener, AutoTestTask task) {
		this.listener = listener;
		this.task = task;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			if (task.timeoutSeconds == -1) {
				return null;
			}

			// With 30 seconds, abort is 30000 ms past the current elapsed time.
			long abort = SystemStats.getElapsedRealtime() + (task.timeoutSeconds * 1000);

			if (abort > 0) {
				while (SystemStats.getElapsedRealtime() < abort) {
					if (isCancelled()) {
						return null;
					}

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}

				if (isCancelled()) {
					return null;
				}

				if (task.runnable != null) {
					task.runnable.cancel();
					// This is now a timeout
					task.status = TaskState.EXTERNAL_TIMEOUT;

					if (listener != null) {
						listener.onTaskAborted(task);
					}
				}
			}

		} catch (Exception e) {
			Monitor.logError(e);
		}

		return null;
	}
}
