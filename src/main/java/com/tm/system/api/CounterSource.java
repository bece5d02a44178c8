package com.tm.system.api;

/**
 * Supplies the platform SDK version.
 */
public interface CounterSource {
    int getSdkVersion();
}
