package com.tm.system.api;

/**
 * Reads the audio mode and sets stream volumes.
 */
public interface ValueSource {
    int getMode();

    void setStreamVolume(int streamType, int index, int flags);
}
