package com.tm.system.api;

/**
 * Abstraction for reading integer settings with a default.
 */
public interface SettingsSource {
    int getSettingInt(String name, int def, String value);
}
