package com.tm.autotest;

/**
 * A test run by an AutoTestRunnable: started when its task runs, cancelled when the task is
 * aborted and released afterwards.
 */
interface AutoTest {

	/**
	 * Checks the run conditions and starts the test.
	 */
	void start();

	/**
	 * Aborts a running test.
	 */
	void cancel();

	/**
	 * Frees what the test holds.
	 */
	void release();
}
