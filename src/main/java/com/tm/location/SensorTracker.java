package com.tm.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.system.api.SensorSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Takes snapshots of the motion sensor for registered clients. A client registers a handler and a
 * message code under its name; a requested snapshot is the first accelerometer reading, sent to
 * that handler as a message with the code and the reading as text "x|y|z" in m/s^2, rounded to two
 * decimals. Without an accelerometer no message is sent.
 */
public class SensorTracker implements SensorEventListener {

    private static final class Target {
        final Handler handler;
        final int what;

        Target(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }
    }

    private final Map<String, Target> targets = new HashMap<>();
    private final Set<String> pending = new HashSet<>();
    private boolean listening = false;

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public synchronized void register(String name, Handler handler, int what) {
        if (name != null && handler != null) {
            targets.put(name, new Target(handler, what));
        }
    }

    /**
     * Requests one snapshot for the client; requests made before the reading arrives share it.
     */
    public synchronized void requestSnapshot(String name) {
        if (name == null || !targets.containsKey(name)) {
            return;
        }
        pending.add(name);
        if (!listening) {
            try {
                final SensorSource sensors = ServiceRegistry.getSensorApi();
                final Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (sensor != null) {
                    sensors.registerSensorListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    listening = true;
                } else {
                    pending.clear();
                }
            } catch (Exception e) {
                pending.clear();
                Monitor.logError(e);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null || event.values.length < 3) {
            return;
        }
        final String snapshot = String.format(java.util.Locale.US, "%.2f|%.2f|%.2f",
                event.values[0], event.values[1], event.values[2]);
        synchronized (this) {
            for (String name : pending) {
                final Target target = targets.get(name);
                if (target != null) {
                    target.handler.sendMessage(Message.obtain(target.handler, target.what, snapshot));
                }
            }
            pending.clear();
            stopListening();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void stopListening() {
        if (listening) {
            try {
                ServiceRegistry.getSensorApi().unregisterSensorListener(this);
            } catch (Exception e) {
                Monitor.logError(e);
            }
            listening = false;
        }
    }
}
