package com.tm.monitoring.scheduling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.monitoring.Monitor;

/**
 * Alarm manager implementation.
 */
public class AlarmScheduler extends Scheduler
{
    private String action = null;
    private BroadcastReceiver receiver = null;

    /**
     * Arms a repeating wakeup by re-arming after each fire. The receiver must be registered first
     * so the first broadcast is not missed.
     */
    @Override
    public void schedulePeriodic(int alarmId, long delay) {
        registerReceiver(delay);
        SystemStats.scheduleWakeup(getPendingIntent(true, alarmId), delay);
    }

    @Override
    public void scheduleOnce(int alarmId, long delay) {
        registerReceiver(delay);
        SystemStats.scheduleWakeup(getPendingIntent(false, alarmId), delay);
    }

    @Override
    public void cancel() {
        unregisterReceiver();
    }

    /**
     * Register receiver
     */
    private void registerReceiver(final long delay) {
        // Only the first call creates and registers a receiver. Its captured delay stays fixed
        // until cancel() clears it, so a later call with a different delay does not change the
        // re-arm interval.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getAction().equals(getAction())) {
                        final int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, 0);
                        notifyListeners(alarmId);

                        // Periodic alarms are one-shot wakeups re-armed here after listeners run,
                        // so the interval is measured from delivery, not from the first schedule.
                        if (intent.getBooleanExtra(EXTRA_PERIODIC, false)) {
                            SystemStats.scheduleWakeup(getPendingIntent(true, alarmId), delay);
                        }
                    }
                }
            };

            final IntentFilter filter = new IntentFilter();
            filter.addAction(getAction());
            Monitor.getContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregister receiver
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            try {
                // Unregistering a receiver that the context no longer holds throws
                // IllegalArgumentException. It is swallowed so cancel() can run more than once.
                Monitor.getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
        }
    }

    /**
     * Get pending intent for job
     *
     * @param periodic true if job is periodic, otherwise false
     * @param id alarm id for job
     * @return pending intent
     */
    private PendingIntent getPendingIntent(boolean periodic, int id) {
        // Built on each call, so every schedule carries its own id and periodic flag.
        final Intent intent = new Intent();
        intent.setAction(getAction());
        intent.putExtra(EXTRA_ALARM_ID, id);

        if (periodic) {
            intent.putExtra(EXTRA_PERIODIC, true);
        }

        // The alarm id is the request code, so alarms with different ids stay apart; the same id
        // gets its existing PendingIntent back with the extras updated.
        return PendingIntent.getBroadcast(Monitor.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @return generated action name
     */
    private String getAction() {
        // Computed lazily and cached, so the receiver filter and the intent always use the same
        // action string.
        if (action == null) {
            action = DataCodec.prefixWithId("alarm.service.update");
        }

        return action;
    }
}
