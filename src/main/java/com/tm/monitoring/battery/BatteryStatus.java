/*
 * Holds one battery reading together with the doze, power-save and battery-optimization states
 * captured with it. Values are set once through a constructor and read through getters; technology
 * and health have no getter and appear only in the string forms. toLogString gives the compact
 * tagged form that ActivityMonitor stores as metadata, and toString gives a readable one.
 */
package com.tm.monitoring.battery;

import android.os.BatteryManager;

import com.tm.monitoring.battery.DozeTracker.BatteryOptimization;
import com.tm.monitoring.battery.DozeTracker.DozeState;
import com.tm.monitoring.battery.DozeTracker.PowerSaveState;
import com.tm.timeutil.DateUtil;

public class BatteryStatus {

	private final String TAG = "RO.BatteryTrace";

	/**
	 * Defaults mark a value as not reported: -1 for numbers, the unknown constants for status and
	 * health, and UNKNOWN for the modes. The no-argument constructor keeps all of them.
	 */
	private long timestamp = -1;
	private int level = -1;
	private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private int voltage = -1;
	private int temperature = -1;
	private String technology = "";
	private int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;
	private int plugged = -1;
	private int scale = -1;
	/**
	 * ActivityMonitor passes its battery mode here, 0, 1 or 2.
	 */
	private int displayState = 0;
	private DozeState dozeMode = DozeState.UNKNOWN;
	private PowerSaveState powerSaveMode = PowerSaveState.UNKNOWN;
	private BatteryOptimization batteryOptimization = BatteryOptimization.UNKNOWN;

	/**
	 * Creates a status holding only the default values.
	 */
	public BatteryStatus() {
	}

	public BatteryStatus(
			final long timestamp,
			final int level,
			final int status,
			final int voltage,
			final int temperature,
			final String technology,
			final int health,
			final int plugged,
			final int scale,
			final int displayState,
			final DozeState dozeMode,
			final PowerSaveState powerSaveMode,
			final BatteryOptimization optimizationMode) {
		this.timestamp = timestamp;
		this.level = level;
		this.status = status;
		this.voltage = voltage;
		this.temperature = temperature;
		this.technology = technology;
		this.health = health;
		this.plugged = plugged;
		this.scale = scale;
		this.displayState = displayState;
		this.dozeMode = dozeMode;
		this.powerSaveMode = powerSaveMode;
		this.batteryOptimization = optimizationMode;
	}

	/**
	 * This shorter form sets technology to an empty string, health to unknown, and plugged and
	 * scale to -1.
	 */
	public BatteryStatus(
			final long timestamp,
			final int level,
			final int status,
			final int voltage,
			final int temperature,
			final int displayState,
			final DozeState idleMode,
			final PowerSaveState powerSaveMode,
			final BatteryOptimization batteryOptimization) {
		this(timestamp, level, status, voltage, temperature, "",
				BatteryManager.BATTERY_HEALTH_UNKNOWN, -1, -1, displayState, idleMode, powerSaveMode, batteryOptimization);
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public int getLevel() {
		return this.level;
	}

	public int getStatus() {
		return this.status;
	}

	public int getVoltage() {
		return this.voltage;
	}

	public int getTemperature() {
		return this.temperature;
	}

	public int getPlugged() {
		return this.plugged;
	}

	public int getScale() {
		return this.scale;
	}

	public int getDisplayState() {
		return this.displayState;
	}

	public DozeState getDozeMode() {
		return this.dozeMode;
	}

	public PowerSaveState getPowerSaveMode() {
		return this.powerSaveMode;
	}

	public BatteryOptimization getBatteryOptimization() {
		return this.batteryOptimization;
	}

	/**
	 * Returns the battery state as compact log string.
	 */
	public String toLogString() {
		// Each value becomes a short tag with the value in braces, all wrapped in bi{...}. The
		// modes are written as their integer codes, and technology and scale are left out; level
		// 80 gives lv{80}.
		return new StringBuilder(128)
				.append("bi{").append("t{").append(DateUtil.formatTimestamp(this.timestamp)).append("}")
				.append("lv{").append(this.level).append("}")
				.append("st{").append(this.status).append("}")
				.append("vo{").append(this.voltage).append("}")
				.append("tp{").append(this.temperature).append("}")
				.append("he{").append(this.health).append("}")
				.append("pl{").append(this.plugged).append("}")
				.append("dis{").append(this.displayState).append("}")
				.append("doz{").append(this.dozeMode.getValue()).append("}")
				.append("psm{").append(this.powerSaveMode.getValue()).append("}")
				.append("opt{").append(this.batteryOptimization.getValue()).append("}")
				.append("}")
				.toString();
	}

	@Override
	public String toString() {
		// Unlike toLogString, this includes technology and prints the modes by enum name.
		return new StringBuilder(256).append("t: ").append(DateUtil.formatDateTime(this.timestamp)).append(" ").append("level: ").append(this.level).append(" ")
				.append("status: ").append(this.status).append(" ").append("voltage: ").append(this.voltage).append(" ").append("temperature: ").append(this.temperature).append(" ")
				.append("technology: ").append(this.technology).append(" ").append("health: ").append(this.health).append(" ").append("plugged: ").append(this.plugged).append(" ")
				.append("displaystate: ").append(this.displayState).append(" ").append("dozeMode: ").append(this.dozeMode).append(" ")
				.append("powerSaveMode ").append(this.powerSaveMode).append(" ").append("batteryOptimization ").append(this.batteryOptimization).append(" ").toString();
	}

}
