/*
 * Builds one automatic test task from a JSON config object, serializes it back to that config form
 * with toJson, and writes it into a report with writeTo. Only the per-type config matching the
 * task type is created, which is speedTest, callEvent or dataTransmission, and the other two stay
 * null. Each is filled from the shared default object first and then from the task's own nested
 * object. Runners record progress in status, resultCode and sequence, and reset() returns them to
 * their initial values. getTimeoutMillis derives the run limit from whichever per-type config is
 * present.
 */
package com.tm.autotest;

import com.tm.autotest.CallConfig.CallDirection;
import com.tm.autotest.AutoTestTypes.ConditionResult;
import com.tm.autotest.AutoTestTypes.TaskState;
import com.tm.autotest.AutoTestTypes.TaskType;
import com.tm.call.event.ConnectionEvent;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for representing the individual AutoTest task. Place holder for config
 * and results.
 */
public class AutoTestTask implements Reportable {
	/**
	 * Task id from the configuration, random if missing.
	 */
	long taskId;

	/**
	 * Execution period from the configuration.
	 */
	long executionPeriod;

	/**
	 * Watch condition for the task execution.
	 */
	ConnectionEvent executionCheck;

	/**
	 * Cleared together with running by reset().
	 */
	boolean started = false;

	boolean running = false;

	/**
	 * Random suffix of the task name.
	 */
	private int random = 0;

	/**
	 * running test.
	 */
	AutoTestRunnable runnable = null;

	/**
	 * Task type.
	 */
	TaskType type;

	/**
	 * Number of seconds this task is allowed to run for. -1 means no timeout.
	 */
	long timeoutSeconds = -1;

	/**
	 * In progress or completed correctly.
	 */
	public TaskState status = TaskState.INIT;

	/**
	 * in case of non-successful run if a condition triggered
	 *
	 */
	ConditionResult resultCode = ConditionResult.UNDEFINED;

	/**
	 * Base speed test parameters.
	 */
	public SpeedTestAutoConfig speedTest;

	CallConfig callEvent;
	
	public DataAutoConfig dataTransmission;

	/**
	 * Stays -1 until a runner records progress; SpeedTestRunner stores the pendingTests index of
	 * the step it is about to run.
	 */
	int sequence = -1;

	public boolean whitelisted = false;

	/**
	 * Pass through extra data received with the task.
	 */
	private JSONObject extras = null;

	/**
	 * Every key is optional. Any exception stops parsing at that point and is only logged, so
	 * fields read after the failing key keep their defaults.
	 */
	public AutoTestTask(JSONObject o, JSONObject speedtestDefault, JSONObject callDefault, JSONObject dataDefault) {
		try {
			if (o.has("core.auto.cfg.task.type")) {
				int taskType = o.getInt("core.auto.cfg.task.type");
				type = TaskType.fromCode(taskType);
			}

			if (o.has("core.auto.cfg.task.id")) {
				taskId = o.getLong("core.auto.cfg.task.id");
			} else {
				// A fresh random id on each construction when none is given; toJson writes it
				// back, so a re-read task keeps it.
				taskId = new Random().nextLong();
			}

			if (o.has("core.auto.cfg.task.rnd")) {
				random = o.getInt("core.auto.cfg.task.rnd");
			} else {
				// Suffix in 0..999, used by getTaskName to tell tasks of the same type apart.
				random = new Random().nextInt(1000);
			}

			if (o.has("core.auto.cfg.task.exeper")) {
				executionPeriod = o.getLong("core.auto.cfg.task.exeper");
			}

			if (o.has("core.auto.cfg.task.to")) {
				timeoutSeconds = o.getLong("core.auto.cfg.task.to");
			}

			// Each loader re-reads the type key and only acts when the code matches its own type,
			// so at most one of the three configs is built.
			loadCallEvent(o, callDefault);

			loadSpeedTest(o, speedtestDefault);

			loadDataTransmission(o, dataDefault);
			
			if (o.has("core.auto.cfg.task.wl")) {
				// Only the value 1 counts as whitelisted; 0, 2 or a non-number give false.
				whitelisted = (o.optInt("core.auto.cfg.task.wl", 0) == 1);
			}
			
			if (o.has("core.auto.cfg.task.extras")) {
				extras = o.optJSONObject("core.auto.cfg.task.extras");
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	/**
	 * Defaults are loaded before the task's own "data" object, so keys present in both take the
	 * task's value.
	 */
	private void loadDataTransmission(JSONObject o, JSONObject data_default) throws JSONException {
		if (o.has("core.auto.cfg.task.type")) {
			int t = o.getInt("core.auto.cfg.task.type");
			if (t == TaskType.DATA_TRANSMISSION_TASK.getCode()) {
				dataTransmission = new DataAutoConfig();
				if (data_default != null) {
					dataTransmission.loadFromJson(data_default);
				}
				if (o.has("core.auto.cfg.task.data")) {
					dataTransmission.loadFromJson(o.getJSONObject("core.auto.cfg.task.data"));
				}
			}
		}
	}

	private void loadSpeedTest(JSONObject o, JSONObject speedtest_default) throws JSONException {
		if (o.has("core.auto.cfg.task.type")) {
			int t = o.getInt("core.auto.cfg.task.type");
			if (t == TaskType.AUTOSPEEDTEST.getCode()) {
				// Starts from the extra configuration when the task's "def" flag is positive, then
				// layers defaults and the task's "st" object on top.
				speedTest = createSpeedTest(o);
				if (speedtest_default != null) {
					speedTest.fromJson(speedtest_default);
				}
				if (o.has("core.auto.cfg.task.st")) {
					speedTest.fromJson(o.getJSONObject("core.auto.cfg.task.st"));
				}
			}
		}
	}

	private void loadCallEvent(JSONObject o, JSONObject ce_default) throws JSONException {
		if (o.has("core.auto.cfg.task.type")) {
			int t = o.getInt("core.auto.cfg.task.type");
			if (t == TaskType.CALLEVENT.getCode()) {
				callEvent = new CallConfig();
				if (ce_default != null) {
					callEvent.readJson(ce_default);
				}
				if (o.has("core.auto.cfg.task.call")) {
					callEvent.readJson(o.getJSONObject("core.auto.cfg.task.call"));
				}
			}
		}
	}

	private SpeedTestAutoConfig createSpeedTest(JSONObject o) {
		SpeedTestAutoConfig st;
		// optInt yields 0 for a missing or non-numeric flag, so only a positive value selects the
		// extra configuration, and only if one exists.
		if (o.has("core.auto.cfg.task.def") && (o.optInt("core.auto.cfg.task.def") > 0) && (Monitor.getConfiguration().getExtraConfig() != null)) {
			st = new SpeedTestAutoConfig(Monitor.getConfiguration().getExtraConfig().toJson());
		} else {
			st = new SpeedTestAutoConfig();
		}
		return st;
	}

	/**
	 * Have this task forget about it's running attempt.
	 */
	void reset() {
		// The attached runnable is finished before the state is cleared, so a reset task does not
		// keep a live run.
		if (runnable != null) {
			runnable.finish();
		}
		status = TaskState.INIT;
		resultCode = ConditionResult.UNDEFINED;
		running = false;
		started = false;
	}

	String getTaskName() {
		// Built from the type's toString and the random suffix; for suffix 42 the name ends in
		// ".42".
		return "com.tm.autotest." + type.toString() + "." + random;
	}

	/**
	 * Serialize task to cfg
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("core.auto.cfg.task.type", type.ordinal());
			json.put("core.auto.cfg.task.id", taskId);
			json.put("core.auto.cfg.task.rnd", random);
			json.put("core.auto.cfg.task.exeper", executionPeriod);
			json.put("core.auto.cfg.task.to", timeoutSeconds);
			json.put("core.auto.cfg.task.wl", (whitelisted ? 1 : 0));
			// Extras are passed through unchanged and only when present.
			if (extras != null) {
				json.put("core.auto.cfg.task.extras", extras);
			}

			if (speedTest != null) {
				json.put("core.auto.cfg.task.st", speedTest.toJson());
			}
			if (callEvent != null) {
				json.put("core.auto.cfg.task.call", callEvent.toJson());
			}
			if (dataTransmission != null) {
				json.put("core.auto.cfg.task.data", dataTransmission.toJson());
			}
		} catch (JSONException e) {
			Monitor.logError(e);
		}
		return json;
	}

	@Override
	public void writeTo(JsonBuilder obj) {
		// Short report keys are written first; each present per-type config then appends its own
		// entries to the same builder.
		obj.putInt("tt", type.getCode()).putLong("ti", taskId).putInt("rnd", random).putLong("ex", executionPeriod).putLong("to", timeoutSeconds).putBoolean("wl", whitelisted);

		if (speedTest != null) {
			speedTest.appendToReport(obj);
		}

		if (callEvent != null) {
			callEvent.writeTo(obj);
		}
		
		if (dataTransmission != null) {
			dataTransmission.appendToReport(obj);
		}
	}

	public long getTaskId() {
		return taskId;
	}

	public TaskType getType() {
		return type;
	}

	public boolean isRunning() {
		return running;
	}

	ConnectionEvent getExecutionCheck(){
		return executionCheck;
	}

	public ConditionResult getResultCode() {
		return resultCode;
	}

	/**
	 * timeout for this task in millis
	 */
	long getTimeoutMillis() {
		// For a speed test, the result is the config's maximum duration plus 120000 ms of slack;
		// with 30000 ms download and 30000 ms upload timeouts this gives 180000 ms.
		if (type == TaskType.AUTOSPEEDTEST) {
			if (speedTest != null) {
				return speedTest.getMaxDuration() + (1000L * 120L);
			}
		}

		if (type == TaskType.CALLEVENT) {
			if (callEvent != null) {
				long timeout;
				// The direction picks which configured duration applies, with MO_CALL using the MO
				// duration and anything else the MT one; the value is in seconds, so 60 gives
				// 60000 ms.
				if (callEvent.getCallGen() == CallDirection.MO_CALL) {
					timeout = callEvent.getMoDuration();
				} else {
					timeout = callEvent.getMtDuration();
				}

				return timeout * 1000;
			}
		}

		// Other types, or a matching type without its config, get a fixed 60000 ms.
		return 1000 * 60L;
	}

}
