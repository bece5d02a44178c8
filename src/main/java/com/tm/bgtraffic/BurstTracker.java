/*
 * Groups consecutive traffic samples into bursts and hands each finished burst to a
 * TrafficAnalyzer on its own thread. addSample compares every new sample with the previous one. A
 * change of direction, a rate too low, a gap too long, or a different cell, network name, roaming
 * flag, screen state or interface closes the burst, and the incoming sample starts the next one.
 * The app meter is snapshotted onto the second and the last sample so the analyzer can compare
 * per-app counters across the burst.
 */
package com.tm.bgtraffic;

import com.tm.monitoring.EventBuilder;

import java.util.ArrayList;
import java.util.List;

public class BurstTracker {

	enum TrafficDirection {
		UNKNOWN,
		DOWNLOAD,
		UPLOAD
	}

	private AppTrafficCollector meter = new AppTrafficCollector();
	private String endpoint;

	/**
	 * samples holds the open burst in arrival order. direction stays UNKNOWN until a second sample
	 * arrives and returns to UNKNOWN on every clear.
	 */
	ArrayList<TrafficSample> samples;
	TrafficDirection direction;

	BurstTracker(String endpoint) {
		this.endpoint = endpoint;
		this.direction = TrafficDirection.UNKNOWN;
		this.samples = new ArrayList<>();
	}

	void resetMeter() {
		meter.refresh();
	}

	public void addSample(TrafficSample sample) {

		// The first sample of a buffer has nothing to compare against, so it is stored without
		// checks.
		if (samples.isEmpty()) {
			samples.add(sample);
			return;
		}

		TrafficSample old = samples.get(samples.size() - 1);

		if (direction == TrafficDirection.UNKNOWN) {
			direction = detectDirection(sample, old);
		}

		// a sample that breaks any of the burst conditions closes the current burst
		if (!hasDirection(sample, old, direction) || !isBurst(sample, old) || !sameNetwork(sample, old)
				|| !sameConnection(sample, old) || !sameFlag(sample, old) || !sameApp(sample, old)
				|| !sameInterface(sample, old)) {
			flushSamples();
			samples.add(sample);
		} else {
			samples.add(sample);

			// The second sample carries the meter snapshot that marks the start of the burst;
			// flushSamples adds the closing snapshot to the last sample.
			if (samples.size() == 2) {
				samples.get(1).appSamples = meter.getSamples();
			}
		}
	}

	/**
	 * In addSample the newer sample is passed as first, so these are growth deltas. For example,
	 * rx growing by 5000 and tx by 200 gives DOWNLOAD; a tie gives UPLOAD.
	 */
	static TrafficDirection detectDirection(TrafficSample first, TrafficSample last) {
		return (first.rxBytes - last.rxBytes > first.txBytes - last.txBytes) ? TrafficDirection.DOWNLOAD
				: TrafficDirection.UPLOAD;
	}

	static boolean hasDirection(TrafficSample first, TrafficSample last,
			TrafficDirection dir) {
		return detectDirection(first, last) == dir;
	}

	static boolean isBurst(TrafficSample first, TrafficSample last) {
		// Rates are in bytes per millisecond using integer division. Equal timestamps do not
		// count as a burst.
		if (first.timestamp == last.timestamp) {
			return false;
		}
		// Worked case: 3000 rx bytes over 1000 ms gives 3, which counts as a burst, while 1999
		// bytes over 1000 ms truncates to 1 and does not. Any gap over 2500 fails whatever the
		// rate.
		long rxBps = (first.rxBytes - last.rxBytes)
				/ (first.timestamp - last.timestamp);
		long txBps = (first.txBytes - last.txBytes)
				/ (first.timestamp - last.timestamp);

		return (first.timestamp - last.timestamp) <= 2500 && (rxBps > 1 || txBps > 1);
	}

	static boolean sameNetwork(TrafficSample first, TrafficSample last) {
		return first.cellInfo != null && last.cellInfo != null
				&& last.cellInfo.equals(first.cellInfo);
	}

	static boolean sameConnection(TrafficSample first, TrafficSample last) {
		return first.networkId != null && last.networkId != null
				&& last.networkId.equals(first.networkId);
	}

	static boolean sameFlag(TrafficSample first, TrafficSample last) {
		return first.roaming == last.roaming;
	}

	static boolean sameApp(TrafficSample first, TrafficSample last) {
		// screenOn is compared by reference, not with equals.
		return first.screenOn != null && last.screenOn != null
				&& last.screenOn == first.screenOn;
	}

	static boolean sameInterface(TrafficSample first, TrafficSample last) {
		return first.mobileNetwork == last.mobileNetwork;
	}

	boolean flushSamples() {
		boolean flushed = false;

		// Buffers of fewer than three samples are discarded without analysis. A copy is handed to
		// the analyzer thread because clearSamples empties the live list straight afterwards.
		if (samples.size() >= 3) {
			List<TrafficSample> flushedSamples = new ArrayList<>(samples);
			flushedSamples.get(flushedSamples.size() - 1).appSamples = meter.getSamples();
			TrafficAnalyzer burst = new TrafficAnalyzer(flushedSamples, endpoint,
					EventBuilder.buildReport(EventBuilder.EnvironmentMode.POST), meter);
			Thread burstThread = new Thread(burst);
			burstThread.start();
			flushed = true;
		}

		clearSamples();
		return flushed;
	}

	void clearSamples() {
		samples.clear();
		// Resetting the direction lets the next burst detect its own direction from its first
		// pair.
		direction = TrafficDirection.UNKNOWN;
	}
}
