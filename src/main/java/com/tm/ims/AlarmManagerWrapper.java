/*
 * Schedules and cancels AlarmManager alarms behind the AlarmScheduler interface, looking the
 * service up lazily and doing nothing when it is missing. setRepeatingAlarm picks an exact alarm
 * call by SDK level and falls back to a plain set when the level is below 19 or the exact call
 * throws.
 */
package com.tm.ims;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.system.api.AlarmScheduler;

public class AlarmManagerWrapper implements AlarmScheduler {

  private Context context;
  private AlarmManager alarmManager;

  AlarmManagerWrapper(Context context) {
    this.context = context;
  }

  private AlarmManager getAlarmManager() {
    if (alarmManager == null) {
      this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    return alarmManager;
  }

  @Override
  public void cancelAlarm(PendingIntent pendingIntent) {
    if (getAlarmManager() != null) {
      alarmManager.cancel(pendingIntent);
    }
  }

  @Override
  public void scheduleAlarm(int type, long triggerAtMillis, PendingIntent operation) {
    if (getAlarmManager() != null) {
      alarmManager.set(type, triggerAtMillis, operation);
    }
  }

  /**
   * Prepare a delayed alarm and check for used SDK version
   *
   * @param alarmIntent The pending intent to trigger the alarm
   * @param delay Delay in milliseconds
   */
  @Override
  public void setRepeatingAlarm(final PendingIntent alarmIntent, long delay) {
    if (getAlarmManager() == null) {
      return;
    }
    // Clears any alarm pending for this intent before it is set again below.
    if (alarmIntent != null) {
      Logger.logMessage(SystemStats.class, "cancel alarm for event delay");
      alarmManager.cancel(alarmIntent);
    }

    boolean alarmSet = false;
    try {
      int sdkVersion = ServiceRegistry.getSdkVersion();
      // SDK 19 to 22 uses setExact, and 23 and up uses setExactAndAllowWhileIdle. For example, on
      // SDK 21 with a delay of 60000, the alarm is due at the current time plus 60000 ms.
      if (sdkVersion >= 19 && sdkVersion < 23) {
        setExact(alarmIntent, delay);
        alarmSet = true;
      } else if (sdkVersion >= 23) {
        setExactWhileIdle(alarmIntent, delay);
        alarmSet = true;
      }
    } catch (Exception e) {
      Logger.logMessage(AlarmManagerWrapper.class, "could not invoke AlarmManager.setExact");
    }
    if (!alarmSet) {
      // The trigger time is getCurrentTimeMillis() plus delay on the RTC_WAKEUP clock, the same in
      // every branch.
      alarmManager.set(AlarmManager.RTC_WAKEUP, SystemStats.getCurrentTimeMillis() + delay, alarmIntent);
    }
    Logger.logMessage(AlarmManagerWrapper.class, "alarm  for delayed event set");
  }

  @TargetApi(23)
  private void setExactWhileIdle(PendingIntent alarmIntent, long delay) {
    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, SystemStats.getCurrentTimeMillis() + delay,
        alarmIntent);
  }

  @TargetApi(19)
  private void setExact(PendingIntent alarmIntent, long delay) {
    alarmManager.setExact(AlarmManager.RTC_WAKEUP, SystemStats.getCurrentTimeMillis() + delay, alarmIntent);
  }
}
