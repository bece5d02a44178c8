/*
 * Records battery samples from battery-changed intents and hands them to the MeasurementStore in
 * batches. Samples live in a TreeMap keyed by timestamp and are restored from the store at
 * construction. A new one is added only when the charge status changes or the level moves by at
 * least the configured trace interval, and each added sample is also written out as a tagged
 * metadata line. As a Task, shouldRun copies the samples from nextTimestamp onward into
 * pendingSamples, process saves them, and on success nextTimestamp moves past the newest saved
 * key, is stored in preferences, and samples older than 35 days before it are dropped; finish
 * clears the batch.
 */
package com.tm.monitoring.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tm.connectivity.SystemStats;
import com.tm.listeners.ConnectivityListener;
import com.tm.listeners.IntentListener;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.DozeTracker.BatteryOptimization;
import com.tm.monitoring.battery.DozeTracker.DozeState;
import com.tm.monitoring.battery.DozeTracker.PowerSaveState;
import com.tm.prefs.PrefsKeys;
import com.tm.consent.FeatureChecks;
import com.tm.consent.Logger;
import com.tm.consent.MeasurementStore;
import com.tm.consent.Task;

import java.util.Set;
import java.util.TreeMap;

public class ActivityMonitor implements Task, ConnectivityListener, IntentListener, TaggedMessage {
	/**
	 * These modes are static, so all instances share them, and each new sample gets a copy;
	 * refreshStates overwrites them, so values set by activateMode or onIdleChanged last only
	 * until the next sample is built.
	 */
	private static int batteryMode = 0;
	private static PowerSaveState powerSaveMode = PowerSaveState.UNKNOWN;
	private static DozeState dozeMode = DozeState.UNKNOWN;
	private static BatteryOptimization batteryOptimization = BatteryOptimization.UNKNOWN;

	/**
	 * Batch copied by shouldRun for one store transaction.
	 */
	private TreeMap<Long, BatteryStatus> pendingSamples = new TreeMap<>();
	private BatteryStatus lastSample = null;
	/**
	 * Earliest sample timestamp not yet saved; kept in PrefsKeys so it survives restarts.
	 */
	private long nextTimestamp = 0;
	private int lastStatus = -1;
	/**
	 * A null value makes the first intent always record a sample.
	 */
	private Integer lastLevel = null;
	/**
	 * Smallest level change, in the intent's level units, that records a new sample.
	 */
	private final int levelThreshold;
	TreeMap<Long, BatteryStatus> samples = null;

	public ActivityMonitor() {
		this.samples = restoreSamples();
		Monitor.getInstance().getListenerRegistry().register((ConnectivityListener) this);
		Monitor.getInstance().getListenerRegistry().register((IntentListener) this);
		// The stored value is loaded first; resetNextTimestamp may then push it forward.
		this.nextTimestamp = PrefsKeys.getBatLastDbStoreTransaction();
		resetNextTimestamp();
		this.levelThreshold = Monitor.getConfiguration().getBatteryTraceInterval();
	}

	/**
	 * If the newest restored sample is at or after nextTimestamp, nextTimestamp moves 10 s past it
	 * so those samples are not picked up for saving again; a stored 5000 and a newest key of 8000
	 * give 18000.
	 */
	private void resetNextTimestamp() {
		if (!this.samples.isEmpty()) {
			long lastKey = this.samples.lastKey();
			if (lastKey >= this.nextTimestamp) {
				this.nextTimestamp = lastKey + 10000L;
			}
		}
	}

	/**
	 * Returns a pre-populated status object.
	 */
	private static BatteryStatus sampleFromIntent(final Intent batteryIntent) {
		// A null intent yields a status holding only defaults, with timestamp -1.
		if (batteryIntent == null) {
			return new BatteryStatus();
		}

		// Missing extras fall back to -1, or to the unknown status and health constants.
		final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		final int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		final int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		final String technologyExtra = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		final String technology = technologyExtra == null ? "" : technologyExtra;
		final int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		final int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		final int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		// Modes are evaluated again here so each sample carries the current state.
		refreshStates();

		// batteryMode goes into the displayState slot.
		return new BatteryStatus(SystemStats.getCurrentTimeMillis(),
				level,
				status,
				voltage,
				temperature,
				technology,
				health,
				plugged,
				scale,
				batteryMode,
				dozeMode,
				powerSaveMode,
				batteryOptimization);
	}

	private static void refreshStates(){
		// 2 when the feature check passes and 1 otherwise; 0 appears only before the first refresh
		// or after reset.
		batteryMode = (FeatureChecks.isFeatureActive() ? 2 : 1);

		powerSaveMode = (FeatureChecks.isApi21FeatureOn() ? PowerSaveState.ACTIVE : PowerSaveState.INACTIVE);
		dozeMode = (FeatureChecks.isApi23FeatureOn() ? DozeState.ACTIVE : DozeState.INACTIVE);
		// Inverted: optimization is ACTIVE when the named feature is off.
		batteryOptimization = (!FeatureChecks.isNamedFeatureOn() ? BatteryOptimization.ACTIVE : BatteryOptimization.INACTIVE);
	}

	/**
	 * Handle updates of the battery status.
	 */
	@Override
	public void onBatteryIntent(final Intent batteryIntent) {
		if (batteryIntent == null) {
			return;
		}

		try {
			// lastSample is replaced on every intent, even when nothing is recorded.
			this.lastSample = sampleFromIntent(batteryIntent);
			final int status = this.lastSample.getStatus();
			final int level = this.lastSample.getLevel();

			boolean record = false;

			if (this.lastStatus != status) {
				this.lastStatus = status;
				record = true;
			}

			if (this.lastLevel == null) {
				this.lastLevel = level;
				record = true;
			} else if (Math.abs(this.lastLevel - level) >= this.levelThreshold) {
				this.lastLevel = level;
				record = true;
			}

			if (record) {
				storeSample(this.lastSample);
				persistSample(this.lastSample);
			}

		} catch (final Exception e) {
			Monitor.logError(e);
		}
	}

	/**
	 * Returns the last received sample, or reads the current battery state if none was received yet.
	 */
	public BatteryStatus getCurrentSample() {
		return this.lastSample == null ? readCurrentSample() : this.lastSample;
	}

	public static BatteryStatus readCurrentSample() {
		final IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the current sticky battery intent, which may be
		// null; sampleFromIntent turns a null into a default status.
		return sampleFromIntent(Monitor.getContext().registerReceiver(null, batteryChangedFilter));
	}

	void storeSample(final BatteryStatus bs) {
		// A sample with an existing timestamp replaces the earlier one.
		this.samples.put(bs.getTimestamp(), bs);
	}

	public void activateMode() {
		batteryMode = 2;
	}

	public void deactivateMode() {
		batteryMode = 1;
	}

	public void reset() {
		// reset all data
		this.nextTimestamp = 0;
		// The stored marker is reset too, so after a restart every sample counts as unsaved.
		PrefsKeys.setBatLastDbStoreTransaction(0);
		batteryMode = 0;
		this.samples.clear();
		this.pendingSamples.clear();
	}

	/**
	 * @return the battery samples of the given number of past days.
	 */
	public TreeMap<Long, BatteryStatus> getSamples(final int days) {
		TreeMap<Long, BatteryStatus> result = new TreeMap<>();

		// days times 86,400,000 ms, computed as a long; 7 days reaches back 604,800,000 ms.
		// tailMap includes the boundary, and the copy keeps callers from changing samples.
		long timetemp = SystemStats.getCurrentTimeMillis() - (days * 86400000L);

		result.putAll(this.samples.tailMap(timetemp));

		return result;
	}

	void removeOldSamples(final long lastTimestampSaved) {
		// The head map is copied first, so removal walks a separate key set rather than a live
		// view of samples.
		TreeMap<Long, BatteryStatus> tmpSample = new TreeMap<>();
		// remove old battery samples (over 5 weeks)
		tmpSample.putAll(this.samples.headMap(lastTimestampSaved - 3024000000L));
		if (tmpSample.size() > 0) {
			Set<Long> tm = tmpSample.keySet();
			for (long ltm : tm) {
				this.samples.remove(ltm);
			}
		}
	}

	/**
	 * @return the samples stored in the database
	 */
	private TreeMap<Long, BatteryStatus> restoreSamples() {
		try {
			final MeasurementStore agg = Monitor.getMeasurementStore();
			// A missing store or a failed load leaves an empty map.
			if (agg != null) {
				return agg.loadBatteries();
			}
		} catch (final Exception e) {
			Logger.logThrowable("RO.BatteryTrace", e, "restore from database: BatteryTrace");
		}

		return new TreeMap<>();
	}

	private void persistSample(final BatteryStatus bt) {
		if (Monitor.getInstance() != null && bt != null) {
			// The line is the version marker followed by the compact log string, stored under the
			// BAT tag.
			StringBuilder sb = new StringBuilder(128).append(getVersion()).append(bt.toLogString());

			Monitor.getInstance().storeMetadata(getTag(), sb.toString());
		}
	}

	/**
	 * @see com.tm.consent.Task#process(com.tm.consent.MeasurementStore)
	 */
	@Override
	public void process(final MeasurementStore agg) {
		// Pending samples count as saved only when the store reports success; otherwise the same
		// range is offered again on the next run.
		if (agg.saveBatteries(this.pendingSamples, 35)) {
			flushPendingSamples();
		}
	}

	/**
	 * @see com.tm.consent.Task#shouldRun()
	 */
	@Override
	public boolean shouldRun() {
		// Always returns true; its real work is copying the samples at or after nextTimestamp into
		// the batch.
		this.pendingSamples.clear();
		this.pendingSamples.putAll(this.samples.tailMap(this.nextTimestamp));

		return true;
	}

	/**
	 * @see com.tm.consent.Task#finish()
	 */
	@Override
	public void finish() {
		this.pendingSamples.clear();
	}

	private void flushPendingSamples() {
		// remember the last saved sample and drop old samples
		if (this.pendingSamples.size() > 0) {
			// One past the newest saved key, because shouldRun's tailMap includes its boundary; a
			// last key of 1000 gives 1001, which leaves that sample out next time.
			this.nextTimestamp = this.pendingSamples.lastKey() + 1;
			PrefsKeys.setBatLastDbStoreTransaction(this.nextTimestamp);
			// Pruning is measured from the saved point, not from the current time.
			removeOldSamples(this.nextTimestamp);
		}
	}

	@Override
	public void onIdleChanged(DozeState mode) {
		// Overwritten again by refreshStates when the next sample is built.
		dozeMode = mode;
	}

	@Override
	public void onIdleChanged(PowerSaveState mode) {
		powerSaveMode = mode;
	}

	@Override
	public String getTag() {
		return "BAT";
	}

	@Override
	public String getVersion() {
		return "v{1}";
	}

	/**
	 * @see com.tm.monitoring.TaggedMessage#getDumpable()
	 */
	@Override
	public TaggedMessage.Dumpable getDumpable() {
		return null;
	}

}
