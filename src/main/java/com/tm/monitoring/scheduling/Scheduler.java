package com.tm.monitoring.scheduling;

import android.os.Build;

import com.tm.ims.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm scheduler is a class which notify appropriate listeners
 * when specific time is passed.
 */
public abstract class Scheduler {

    /**
     * Listener notifies when an alarm has been fired.
     */
    public interface Listener {

        /**
         * Notify when a scheduled alarm has fired.
         *
         * @param alarmId alarm identifier
         */
        void onAlarmFired(int alarmId);
    }

    protected static final String EXTRA_PERIODIC = "EXTRA_PERIODIC";
    protected static final String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";

    /**
     * The lock is static, so all scheduler instances share it and notifications are serialized
     * across them.
     */
    private static final Object LOCK = new Object();

    private List<Listener> listeners = new ArrayList<>();

    /**
     * Create a new instance of scheduler.
     *
     * @return new AlarmScheduler below API 26, otherwise a new JobServiceScheduler.
     */
    public static Scheduler create() {
        // JobScheduler is used from API 26 (O) onward. Older devices fall back to broadcast
        // alarms.
        if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.O) {
            return new AlarmScheduler();
        } else {
            return new JobServiceScheduler();
        }
    }

    /**
     * Schedule a periodic alarm.
     *
     * @param alarmId  alarm identifier
     * @param interval an interval in msec between alarms
     */
    public abstract void schedulePeriodic(int alarmId, long interval);

    /**
     * Schedule a one-time alarm.
     *
     * @param alarmId     alarm identifier
     * @param minInterval an interval in msec when alarm must be fired
     */
    public abstract void scheduleOnce(int alarmId, long minInterval);

    /**
     * Cancel all scheduled alarms.
     */
    public abstract void cancel();

    /**
     * Add a listener to scheduler.
     *
     * @param listener listener
     */
    public void addListener(Listener listener) {
        synchronized(LOCK) {
            // A listener already present is not added again, so each one is notified once per
            // fire.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Notify all listeners about fired alarm.
     *
     * @param alarmId alarm identifier
     */
    void notifyListeners(int alarmId) {
        // Listeners run while the lock is held. A listener that calls addListener from another
        // thread would block until the loop ends.
        synchronized(LOCK) {
            if (!listeners.isEmpty()) {
                for (Listener listener : listeners) {
                    listener.onAlarmFired(alarmId);
                }
            }
        }
    }
}
