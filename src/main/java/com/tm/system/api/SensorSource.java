/*
 * Declares default sensor lookup, listener registration with a sampling period in microseconds,
 * and unregistration.
 */
package com.tm.system.api;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public interface SensorSource {
    Sensor getDefaultSensor(int type);
    void unregisterSensorListener(SensorEventListener listener);
    void registerSensorListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs);
}
