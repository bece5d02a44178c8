/*
 * Samples the device's total byte counters while background sampling runs. Each sample goes both
 * to a BurstTracker and to a local window used to estimate peak download and upload speed. Cell
 * and signal callbacks keep the latest data cell, roaming flag and signal info that every sample
 * copies. ensureSampling and sampleTick drive takeSample, where idleCount counts calls since the
 * last reset and unchangedCount counts readings whose counters did not move. Both counts decide
 * when the pending burst is flushed or sampling stops. resume stops the sampler, flushes the burst
 * and stores the sampler's report under the "BGT" tag.
 */
package com.tm.bgtraffic;

import android.net.TrafficStats;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.ims.ServiceRegistry;
import com.tm.listeners.CellListener;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.signal.cell.CellSignalInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedMonitor implements CellListener, TaggedMessage {

	/**
	 * The speed-estimation window is separate from the BurstTracker buffer; detectBurst keeps its
	 * last sample as the start of the next window.
	 */
	private List<TrafficSample> samples = new ArrayList<>();
	private final Monitor monitor;
	private BurstTracker burstTracker;
	private CellLocationInfo cellLocation;
	private boolean mobileFlag;
	private int idleCount;
	private int unchangedCount;

	public boolean active;
	/**
	 * With both baselines at 0, the first reading counts as unchanged only if both counters are
	 * zero.
	 */
	private long lastRx;
	private long lastTx;
	private CellSignalInfo connectionInfo;
	private BgTrafficSampler tracker;

	public SpeedMonitor(Monitor monitor) {
		this.monitor = monitor;
		burstTracker = new BurstTracker(getTag());
		cellLocation = ServiceRegistry.getTelephonyApi().getServingCellLocation();
		mobileFlag = false;
		idleCount = 0;
		unchangedCount = 0;
		active = true;
		lastRx = 0;
		lastTx = 0;
		connectionInfo = CellSignalInfo.fromDefault();

		tracker = new BgTrafficSampler();

		monitor.getListenerRegistry().register(this);
		monitor.addMessage(this);
	}

	public static boolean isEnabled() {
		return Monitor.getPermissionModule().isAppsBgTput();
	}

	@Override
	public void onCellLocationChanged(CellLocationInfo cellInfo, int level) {
		if (cellInfo.hasServiceType(CellEvent.CellEventType.DATA)) {
			cellLocation = cellInfo;
		}

		mobileFlag = NetworkUtil.isSimRoaming();
	}

	@Override
	public void onSignalStrengthChanged(CellSignalInfo signal, int level) {
		if (signal.hasType(CellEvent.CellEventType.DATA)) {
			connectionInfo = signal;
		}
	}

	public void resetCounters() {
		idleCount = 0;
		unchangedCount = 0;
	}

	public void pause() {
		if (isEnabled()) {
			active = false;
			idleCount = 0;
			unchangedCount = 0;

			tracker.resetSampling();
			burstTracker.resetMeter();
		}
	}

	public void resume() {
		try {
			active = true;
			tracker.stop();

			flushBurst();
			reportStats();
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	private void flushBurst() {
		burstTracker.flushSamples();
	}

	private void reportStats() {
		if (isEnabled()) {
			final StringBuilder sb = new StringBuilder();
			tracker.appendReport(sb);
			monitor.storeMetadata(getTag(), sb.toString());
		}
	}

	public boolean ensureSampling() {
		// Up to 30 calls take samples. At 30, or while no data cell is known, sampling is wound
		// down through resume and false is returned.
		if (idleCount < 30 && cellLocation != null) {
			takeSample();

			if (tracker.canStart()) {
				tracker.start();
			}

			return true;
		} else {
			resume();
			return false;
		}
	}

	public void sampleTick() {
		// After 20 calls the pending burst is flushed and the call count restarts. More than four
		// unchanged readings also force a flush and reset both counts.
		if (idleCount < 20) {
			takeSample();
		} else {
			flushBurst();
			idleCount = 0;
		}

		if (unchangedCount > 4) {
			flushBurst();
			idleCount = 0;
			unchangedCount = 0;
		}
	}

	private void takeSample() {
		active = false;
		++idleCount;

		// These are totals over all interfaces, unlike the mobile-only counters used by
		// HourlyTrafficTracker.
		final long rx = TrafficStats.getTotalRxBytes();
		final long tx = TrafficStats.getTotalTxBytes();

		if (rx == lastRx && tx == lastTx) {
			++unchangedCount;
			return;
		}

		// The baselines are not advanced here, so the next sample's delta still includes this
		// reading's traffic.
		if (cellLocation == null) {
			return;
		}

		final TrafficSample sample = new TrafficSample();
		sample.timestamp = SystemStats.getCurrentTimeMillis();
		sample.rxBytes = rx;
		sample.txBytes = tx;
		sample.mobileNetwork = NetworkUtil.isMobileNetwork(false);
		sample.cellInfo = cellLocation;
		// cellLocation is non-null here; no sample is built while no data cell is known.
		sample.networkId = cellLocation.getNetwork().getName();
		sample.roaming = mobileFlag;
		sample.signalReport = connectionInfo.toReport();
		sample.signalTime = connectionInfo.getTimestamp();
		sample.cellCount = cellLocation.getCellCount();
		sample.audioState = ServiceRegistry.getAudioManagerApi().getMode();
		sample.screenOn = monitor.getDeviceStateTracker().isOn();

		burstTracker.addSample(sample);
		samples.add(sample);

		detectBurst();

		lastRx = rx;
		lastTx = tx;
	}

	private void detectBurst() {
		if (samples.size() < 2)
			return;

		TrafficSample first = samples.get(0);
		TrafficSample last = samples.get(samples.size() - 1);

		if (first.timestamp == 0) {
			samples.clear(); // the buffer is dropped when its first sample has no timestamp
			return;
		}

		// The window is evaluated only once it spans more than 20000 time units. Until then,
		// samples keep accumulating.
		if (last.timestamp - first.timestamp > 20000) {
			int[] peaksRX = new int[samples.size()];
			int[] peaksTX = new int[samples.size()];

			// For each consecutive pair with a positive gap, the rate of the dominant direction is
			// computed in bits per time unit, and the other direction stays 0. For example, 50000
			// rx bytes over 400 gives 50000*8/400 = 1000. Index 0 is never written.
			for (int i = samples.size() - 1; i > 0; --i) {
				TrafficSample current = samples.get(i);
				TrafficSample previous = samples.get(i - 1);
				long deltaT = current.timestamp - previous.timestamp;

				if (deltaT > 0) {
					boolean rxGreater = current.rxBytes - previous.rxBytes > current.txBytes
							- previous.txBytes;

					if (rxGreater) {
						peaksRX[i] = (int) ((current.rxBytes - previous.rxBytes) * 8
								/ deltaT);
					} else {
						peaksTX[i] = (int) ((current.txBytes - previous.txBytes) * 8
								/ deltaT);
					}
				}
			}

			// Sorting puts the maximum of each array at its end.
			Arrays.sort(peaksRX);
			Arrays.sort(peaksTX);

			long maxRX = peaksRX[peaksRX.length - 1];
			long maxTX = peaksTX[peaksTX.length - 1];

			// The direction over the whole window picks which peak is reported: download when rx
			// dominates and its peak is positive, otherwise upload if its peak is positive, and
			// nothing when both are zero.
			boolean rxGreater = last.rxBytes - first.rxBytes > last.txBytes
					- first.txBytes;

			if (maxRX > 0 && rxGreater) {
				reportDownloadSpeed(maxRX);
			} else if (maxTX > 0) {
				reportUploadSpeed(maxTX);
			}

			// The window restarts from its last sample so the next estimate continues without a
			// gap.
			samples.clear();
			samples.add(last);
		}
	}

	private static void reportDownloadSpeed(long speed) 
	{
		// The download peak is delivered through the monitoring listeners' onTimeTick callback,
		// and the upload peak through onTimeAdjusted below.
		Monitor.getMonitoringListeners().onTimeTick(speed);
	}
	
	private static void reportUploadSpeed(long speed) 
	{
		Monitor.getMonitoringListeners().onTimeAdjusted(speed);
	}

	@Override
	public String getTag() {
		return "BGT";
	}

	@Override
	public String getVersion() {
		return "version{13}";
	}

	@Override
	public Dumpable getDumpable() {
		return null;
	}
}
