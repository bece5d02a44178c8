package com.tm.autotest;

/**
 * Receives the progress of an auto test task from the test that runs it.
 */
interface TaskCallback {

	/**
	 * Each callback has a TaskEvent constant of the same name.
	 */
	void onTaskStarted(AutoTestTask2 task);

	/**
	 * The task failed a run condition, timed out or could not be run.
	 */
	void onTaskAborted(AutoTestTask2 task);

	void onTaskFinished(AutoTestTask2 task);

	void onTaskProgress(AutoTestTask2 task);
}
