/*
 * Runs the data transmission auto test. start() first evaluates run conditions against the task's
 * DataAutoConfig and aborts the task with the first failing result code. Otherwise it notifies the
 * listener, gathers monitor debug info and auto-test info into one buffer, and sends it
 * asynchronously. The upload callbacks report back to the listener: onResult reports the task
 * aborted, while onError reports it finished and stores the time that the transfer-delay check
 * compares against on the next run.
 */
package com.tm.autotest;

import android.os.BatteryManager;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.diagnostics.HttpUtil;
import com.tm.diagnostics.NoOpListener;
import com.tm.diagnostics.ReportItem;
import com.tm.diagnostics.UploadConfig;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.prefs.PrefsKeys;

/**
 * Data transmission auto test
 */
public class DataTransmissionTest extends NoOpListener implements AutoTest {

	private TaskCallback listener;
	private AutoTestTask task;
	private DataAutoConfig cfg;

	/**
	 * cfg is only set when both task and listener are non-null; otherwise every check sees its "no
	 * filter" default and passes.
	 */
	DataTransmissionTest(TaskCallback listener, AutoTestTask task) {
		this.task = task;
		this.listener = listener;

		if (task != null && listener != null) {

			cfg = task.dataTransmission;

		}
	}

	/**
	 * checks the run conditions and transmits the collected monitor state
	 */
	@Override
	public void start() {
		final AutoTestTypes.ConditionResult autoTestResultCode = checkConditions();

		// Status and result code are stored on the task before onTaskAborted, so the listener can
		// read why it stopped.
		if (autoTestResultCode != AutoTestTypes.ConditionResult.PASSED) {
			if (task != null) {
				task.status = AutoTestTypes.TaskState.RUN_CONDITION_FAILED;
				task.resultCode = autoTestResultCode;

				if (listener != null) {
					listener.onTaskAborted(task);
				}
			}

			return;
		}


		final Monitor mon = Monitor.getInstance();

		if (mon != null) {
			// Initial capacity of 500,000 characters, sized for the appended debug output.
			final StringBuilder sb = new StringBuilder(500 * 1000);
			final TelemetryMonitor telMon = Monitor.getMonitorComponent();

			if (telMon != null) {

				if (listener != null) {
					listener.onTaskStarted(task);
				}

				telMon.appendDebugInfo(sb);
				telMon.getAutoTestManager().appendInfo(sb);

				final UploadConfig config = new UploadConfig(this).asIncidents().setUploadUrl(sb.toString());

				if(cfg != null){
					config.setSampleRate(cfg.getTimeout());
				}

				HttpUtil.sendAsync(config);
			}
		}
	}

	/**
	 * Checks run in a fixed order of connectivity, battery, network family, subtype, excluded
	 * subtypes and transfer delay; the first non-PASSED result is returned.
	 */
	private AutoTestTypes.ConditionResult checkConditions() {
		if (!NetworkUtil.isNetworkConnected()) {
			return AutoTestTypes.ConditionResult.FAILED_REASON_RADIO_OFF;
		}

		AutoTestTypes.ConditionResult resultCode;

		if (AutoTestTypes.ConditionResult.PASSED != (resultCode = checkBattery())) {
			return resultCode;
		}

		if (AutoTestTypes.ConditionResult.PASSED != (resultCode = checkNetworkFamily())) {
			return resultCode;
		}

		if (AutoTestTypes.ConditionResult.PASSED != (resultCode = checkNetworkSubtype())) {
			return resultCode;
		}


		if (AutoTestTypes.ConditionResult.PASSED != (resultCode = checkExcludedNetwork())) {
			return resultCode;
		}

		if (AutoTestTypes.ConditionResult.PASSED != (resultCode = checkTransferDelay())) {
			return resultCode;
		}
		
		return AutoTestTypes.ConditionResult.PASSED;
	}

	private AutoTestTypes.ConditionResult checkExcludedNetwork() {
		// With no config, or an empty exclusion list, nothing is excluded.
		int[] excludedRats = (cfg!= null) ? cfg.getExcludedRats() : new int[0];

		// no filter, no affected network
		if (excludedRats.length == 0){
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// Without a data network the current subtype is not checked, so the exclusion passes,
		// unlike the family and subtype filters, which fail in that case.
		if (NetworkUtil.isDataNetworkAvailable()) {

			int currentSubType = NetworkUtil.getCurrentNetworkType().getCode();


			for (int excl : excludedRats) {

				// current network subtype is excluded
				if (excl == currentSubType) {
					return AutoTestTypes.ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
				}
			}
		}

		return AutoTestTypes.ConditionResult.PASSED;
	}


	private AutoTestTypes.ConditionResult checkTransferDelay() {
		final long lastTestTime = PrefsKeys.getAutoTestMsgTrans();
		final long curTestTime = SystemStats.getCurrentTimeMillis();

		final long delayConfig = cfg!=null ? cfg.getTransDelay() : -1;

		// Example: delay 60000, last run at 1,000,000, now 1,050,000, giving a difference of
		// 50000, which is not above 60000, so the check fails. The -1 default passes whenever the
		// difference is not negative.
		if (curTestTime - lastTestTime > delayConfig) {
			return AutoTestTypes.ConditionResult.PASSED;
		} else {
			return AutoTestTypes.ConditionResult.FAILED_DATA_TRANS_DELAY;
		}

	}

	private AutoTestTypes.ConditionResult checkNetworkFamily() {

		// -1 means no family filter.
		int requiredTech = cfg!=null ? cfg.getRatFamily() : -1;

		// no filter configured, do not block
		if (requiredTech == -1) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// filter configured
		if (NetworkUtil.isDataNetworkAvailable()) {
			// The family setting is compared with the ordinal of the current network type's group.
			if(NetworkUtil.getCurrentNetworkType().getGroup().ordinal() == requiredTech){
				return AutoTestTypes.ConditionResult.PASSED;
			}
		}

		return AutoTestTypes.ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	private AutoTestTypes.ConditionResult checkNetworkSubtype() {
		int requiredTech = cfg!=null ? cfg.getRatSubtype() : -1;

		// no filter configured, do not block
		if (requiredTech == -1) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// filter configured
		if (NetworkUtil.isDataNetworkAvailable()) {
			// The subtype setting must equal the current network type code exactly.
			int currentSubType = NetworkUtil.getCurrentNetworkType().getCode();

			// test requires exact network subtype
			if (currentSubType == requiredTech) {
				return AutoTestTypes.ConditionResult.PASSED;
			}
		}

		return AutoTestTypes.ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	private AutoTestTypes.ConditionResult checkBattery() {
		int limit = cfg!=null ? cfg.getBatteryLimit() : -1;

		// -1 means no battery check
		if (limit == -1) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		final Monitor mon = Monitor.getInstance();
		final BatteryStatus battery = mon.getBatteryStatus();
		int batLevel = battery.getLevel();
		int batPlugType = battery.getPlugged();

		// charging
		if (batPlugType == BatteryManager.BATTERY_PLUGGED_AC
				|| batPlugType == BatteryManager.BATTERY_PLUGGED_USB
				|| batPlugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// Example: limit 20 on battery power, where level 15 fails and level 20 passes.
		if (batLevel < limit) {

			return AutoTestTypes.ConditionResult.FAILED_REASON_BATTERY_LEVEL;
		}

		return AutoTestTypes.ConditionResult.PASSED;
	}

	@Override
	public void onResult(ReportItem item) {
		if (listener != null) {
			// A delivered result is reported to the listener as an aborted task.
			listener.onTaskAborted(task);
		}
	}

	@Override
	public void onError(ReportItem item) {
		// No alter intermediate result status
		if (listener != null) {
			// The task's status is left unchanged here; only the listener is told the task
			// finished.
			listener.onTaskFinished(task);
		}

		// Only this path stores the run time that checkTransferDelay later reads.
		PrefsKeys.setAutoTestMsgTrans(SystemStats.getCurrentTimeMillis());
	}

	@Override
	public void release() {
		// not supported for auto test
	}

	@Override
	public void cancel() {
		// not supported for auto test

	}

}
