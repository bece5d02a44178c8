package com.ixvoza.netperform.speedtest.result;

/**
 * Result of one finished speed test task, handed to
 * {@link com.ixvoza.netperform.speedtest.SpeedTestListener#onSpeedtestTaskDidFinish}.
 */
public class TaskResult {
}
