/*
 * Declares one-shot, repeating and cancel operations for alarms, each identified by a
 * PendingIntent.
 */
package com.tm.system.api;

import android.app.PendingIntent;

public interface AlarmScheduler {
    void scheduleAlarm(int type, long triggerAtMillis, PendingIntent operation);
    void cancelAlarm(PendingIntent operation);
    void setRepeatingAlarm(PendingIntent operation, long intervalMillis);
}
