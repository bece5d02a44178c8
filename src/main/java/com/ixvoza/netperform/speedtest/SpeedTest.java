package com.ixvoza.netperform.speedtest;

/**
 * Speed test.
 */
public class SpeedTest {
	/**
	 * The measurement tasks a speed test is made of.
	 */
	public enum TaskType {
		/** Download throughput */
		DOWNLOAD,
		/** Upload throughput */
		UPLOAD,
		/** HTTP ping */
		PING_HTTP,
		/** ICMP ping */
		PING_ICMP,
		/** Website loading */
		WEBSITE
	}
}
