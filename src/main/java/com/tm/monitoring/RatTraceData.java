/*
 * Accumulates byte counts per network generation and reports each generation's share of the total
 * as a percentage.
 */
package com.tm.monitoring;

import com.tm.radio.NetworkConfig;

public class RatTraceData
{
	private long totalBytes = 0;
	private long bytes2G = 0;
	private long bytes3G = 0;
	private long bytes4G = 0;
	private long bytes5G = 0;
	private long bytesWifi = 0;

	public void addDuration(NetworkConfig.NetworkGeneration networkClass, long bytes)
	{
		// UNKNOWN bytes are dropped before they reach the total, so shares cover known traffic
		// only. Any other generation without a case below still adds to the total but to no
		// bucket.
		if (networkClass == NetworkConfig.NetworkGeneration.UNKNOWN)
		{
			return;
		}
		this.totalBytes += bytes;
		switch (networkClass)
		{
		case CLASS_2G:
			this.bytes2G += bytes;
			break;
		case CLASS_3G:
			this.bytes3G += bytes;
			break;
		case CLASS_4G:
			this.bytes4G += bytes;
			break;
		case CLASS_5G:
			this.bytes5G += bytes;
			break;
		case CLASS_WIFI:
			this.bytesWifi += bytes;
			break;
		default:
			break;
		}
	}

	private double percentOfTotal(double bytesQuadrantRatType)
	{
		double result;
		// Example: 250 of 1000 bytes gives 25.0 after QosReporter.roundTwoDecimals. With no bytes
		// recorded, every share is -1.
		if (this.totalBytes > 0)
		{
			result = QosReporter.roundTwoDecimals(100 * bytesQuadrantRatType / this.totalBytes);
		}
		else
		{
			result = -1;
		}
		return result;
	}

	public double getPercent2G()
	{
		return percentOfTotal(this.bytes2G);
	}

	public double getPercent3G()
	{
		return percentOfTotal(this.bytes3G);
	}

	public double getPercent4G()
	{
		return percentOfTotal(this.bytes4G);
	}

	public double getPercent5G()
	{
		return percentOfTotal(this.bytes5G);
	}

	public double getPercentWifi()
	{
		return percentOfTotal(this.bytesWifi);
	}
}
