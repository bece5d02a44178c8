/*
 * Declares ActivityManager queries for processes, services, recent tasks and per-pid memory, plus
 * low-RAM, foreground and power-save checks.
 */
package com.tm.system.api;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.List;

public interface ActivityManagerSource {
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses();
    List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum);
    List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags);
    Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids);
    boolean isLowRamDevice();

    boolean isAppForeground();

    boolean isPowerSaveMode();
}
