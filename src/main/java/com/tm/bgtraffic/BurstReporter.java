/*
 * Turns one analysed traffic burst into a JSON metadata block and stores it with the monitor under
 * the reporter's tag. report checks the feature gate and that both end samples exist. buildBlock
 * then gathers totals, rates, peak speeds, the top app's figures, the first sample's signal report
 * and the Wi-Fi state, and wraps them under a single "block" key.
 */
package com.tm.bgtraffic;

import com.tm.ims.ServiceRegistry;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.wifi.WifiCollector;

class BurstReporter {
	private final String tag;
	private final TrafficAnalyzer burst;

	BurstReporter(TrafficAnalyzer burst, String tag) {
		this.tag = tag;
		this.burst = burst;
	}

	/**
	 * Both end samples are required because buildBlock reads their timestamps to derive the
	 * duration.
	 */
	void report() {
		if (!SpeedMonitor.isEnabled() || burst.first == null
				|| burst.last == null) {
			return;
		}

		Monitor.getInstance().storeMetadata(tag, buildBlock().toString());
	}

	private JsonBuilder buildBlock() 
	{
		// duration is the last timestamp minus the first, and topSpeeds walks the peak set in
		// descending order so the largest value comes first.
		JsonBuilder block = new JsonBuilder()
				.putTimestamp("ts", burst.first.timestamp)
				.putLong("duration", burst.last.timestamp - burst.first.timestamp)
				.putInt("rxKb", burst.rxDelta).putInt("txKb", burst.txDelta)
				.putLong("rxSpeedKbits", burst.rxRate)
				.putLong("txSpeedKbits", burst.txRate)
				.putObject("significantApp", buildAppStats())
				.putDelimited("topSpeeds", "|", burst.peaks.descendingSet())
				.putInt("aud", burst.importance).putInt("dis", burst.screenState)
				.putInt("state", burst.score)
				.putBoolean("isMobile", burst.first.mobileNetwork)
				.putString("foregroundApp", burst.getTopPackage())
				.merge(burst.getReport());

		if (burst.first.signalReport != null) 
		{
			// The delay is the age of the signal reading at the start of the burst, divided by
			// 1000 with integer division (a delay of 3500 is written as 3); a zero delay is left
			// out.
			long delay = burst.first.timestamp - burst.first.signalTime;
			
			if (delay != 0)
				block.putLong("sigt", delay / 1000);
			
			block.merge(burst.first.signalReport);
		}

		WifiCollector wifi = WifiCollector.getSharedInstance();

		if (wifi != null) {
			block.putInt("ws", wifi.getWifiState());
		}

		return new JsonBuilder().putObject("block", block);
	}

	private JsonBuilder buildAppStats() {
		return new JsonBuilder().putString("packageName", getPackageName())
				.putInt("importance", getImportance()).putLong("rxKb", burst.appRxDelta)
				.putLong("txKb", burst.appTxDelta)
				.putLong("rxSpeedKbits", burst.appRxRate)
				.putLong("txSpeedKbits", burst.appTxRate);
	}

	/**
	 * Without a top app, an empty package name stands in for the real one; getImportance uses -1
	 * in the same case.
	 */
	private String getPackageName() {
		if (burst.getTopApp() != null) {
			return ServiceRegistry.getPackageApi().getPackageNameForUid(burst.getTopApp().uid);
		} else {
			return "";
		}
	}

	private int getImportance() {
		if (burst.getTopApp() != null) {
			return burst.getTopApp().importance;
		} else {
			return -1;
		}
	}
}
