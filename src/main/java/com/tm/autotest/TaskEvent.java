package com.tm.autotest;

/**
 * Events of an auto test task passed on to the task listeners.
 */
enum TaskEvent {
	/**
	 * One constant per TaskCallback method, named after it.
	 */
	TASK_STARTED,
	TASK_ABORTED,
	TASK_FINISHED,
	TASK_PROGRESS
}
