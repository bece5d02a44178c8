package com.tm.autotest;

/**
 * Receives the progress of an auto test task from the test that runs it.
 */
interface TaskCallback {

	void onTaskStarted(AutoTestTask task);

	/**
	 * The task failed a run condition, timed out or could not be run.
	 */
	void onTaskAborted(AutoTestTask task);

	void onTaskFinished(AutoTestTask task);

	void onTaskProgress(AutoTestTask task);
}
