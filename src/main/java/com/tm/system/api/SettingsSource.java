package com.tm.system.api;

/**
 * Checks app operations through AppOpsManager.
 */
public interface SettingsSource {
    int checkOpNoThrow(String op, int uid, String packageName);
}
