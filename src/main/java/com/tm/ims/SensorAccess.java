package com.tm.ims;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tm.system.api.SensorSource;

/**
 * Adapter over SensorManager. Without a manager there are no sensors and nothing is registered.
 */
public class SensorAccess implements SensorSource {

	private Context context;
	private SensorManager sensorManager;

	SensorAccess(Context context) {
		this.context = context;
	}

	/**
	 * Looked up once; a null result is retried on the next call.
	 */
	private SensorManager getSensorManager() {
		if (sensorManager == null) {
			this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		return sensorManager;
	}

	@Override
	public Sensor getDefaultSensor(int type) {
		return (getSensorManager() != null) ? sensorManager.getDefaultSensor(type) : null;
	}

	@Override
	public void unregisterSensorListener(SensorEventListener listener) {
		if (getSensorManager() != null) {
			// Removes the listener from every sensor it was registered for.
			sensorManager.unregisterListener(listener);
		}
	}

	@Override
	public void registerSensorListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs) {
		// A null sensor, as getDefaultSensor gives for a missing type, is skipped instead of
		// registered.
		if (getSensorManager() != null && sensor != null) {
			sensorManager.registerListener(listener, sensor, samplingPeriodUs);
		}
	}
}
