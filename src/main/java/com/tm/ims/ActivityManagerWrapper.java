/*
 * Adapts the platform ActivityManager and PowerManager to the ActivityManagerSource interface. The
 * ActivityManager is fetched from the Context on first use, and calls answer with empty lists, an
 * empty array or false whenever the service is unavailable or the SDK level is too low.
 * isAppForeground builds on getRunningAppProcesses, and SDK checks go through
 * ServiceRegistry.getSdkVersion.
 */
package com.tm.ims;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.PowerManager;

import com.tm.system.api.ActivityManagerSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for injecting dependencies into ActivityManager.
 */
public class ActivityManagerWrapper implements ActivityManagerSource {

  private Context context;
  private ActivityManager activityManager;

  ActivityManagerWrapper(Context context) {
    this.context = context;
  }

  /**
   * Caches the service on the first successful lookup; a null result is not cached, so later calls
   * retry. The public methods test this getter and then read the field directly, which works
   * because the getter has just assigned it.
   */
  private ActivityManager getActivityManager() {
    if (activityManager == null) {
      this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
    return activityManager;
  }

  @Override
  public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
    return (getActivityManager() != null) ? activityManager.getRunningServices(maxNum) : new ArrayList<>();
  }

  @Override
  public Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
    return (getActivityManager() != null) ? activityManager.getProcessMemoryInfo(pids) : new Debug.MemoryInfo[0];
  }

  @Override
  public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
    return (getActivityManager() != null) ? activityManager.getRunningAppProcesses() : new ArrayList<>();
  }

  @Override
  public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
    return (getActivityManager() != null) ? activityManager.getRecentTasks(maxNum, flags) : new ArrayList<>();
  }

  @Override
  public boolean isLowRamDevice() {
    // The null check and the SDK check both run before isLowRamDevice is called, so on SDK 18 and
    // below the result is false without touching that call.
    return (getActivityManager() != null && ServiceRegistry.getSdkVersion() >= 19)
        && activityManager.isLowRamDevice();
  }

  @Override
  public boolean isAppForeground() {
    // Checks whether this app's own process currently has foreground importance.
    List<ActivityManager.RunningAppProcessInfo> processes = getRunningAppProcesses();
    if (processes == null) {
      return false;
    }
    int myPid = android.os.Process.myPid();
    for (ActivityManager.RunningAppProcessInfo info : processes) {
      if (info.pid == myPid) {
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
      }
    }
    // A process list lacking this pid, such as an empty list, ends the loop and yields false.
    return false;
  }

  @Override
  public boolean isPowerSaveMode() {
    // PowerManager.isPowerSaveMode is only available from SDK 21; below that the method returns false.
    if (ServiceRegistry.getSdkVersion() < 21) {
      return false;
    }
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return powerManager != null && powerManager.isPowerSaveMode();
  }
}
