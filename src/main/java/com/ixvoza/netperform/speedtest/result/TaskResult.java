package com.ixvoza.netperform.speedtest.result;

/**
 * Result of one finished speed test task, handed to
 * {@link com.ixvoza.netperform.speedtest.SpeedTestListener#onSpeedtestTaskDidFinish}.
 */
public class TaskResult {

	/**
	 * A bare value with no task type or unit; the caller gets the task alongside it.
	 */
	private final double result;

	public TaskResult(double result) {
		this.result = result;
	}

	/**
	 * @return the task's result: the throughput of a download or upload, the mean delay of a
	 * ping, the load time of the website.
	 */
	public double getResult() {
		return result;
	}
}
