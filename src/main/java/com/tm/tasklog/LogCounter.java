/*
 * Persists the stored log count as an int under KEY_LOG_COUNT, reading 0 when none is saved. Reads
 * use SharedPreferences named by the configuration's local prefs name, and writes go through
 * PrefsEditor.
 */
package com.tm.tasklog;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsEditor;

class LogCounter {

    /**
     * Cached statically on first read, which needs Monitor's context and configuration to be
     * ready.
     */
    private static SharedPreferences prefs = null;

    void setLogCount(int count) {
        writeInt("KEY_LOG_COUNT", count);
    }

    int getLogCount() {
        return readInt("KEY_LOG_COUNT", 0);
    }

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            String path = Monitor.getConfiguration().getLocalPrefsName();
            prefs = Monitor.getContext().getSharedPreferences(path, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private static int readInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    private static void writeInt(String key, int value) {
        PrefsEditor edit = new PrefsEditor();
        edit.putInt(key, value);
        edit.apply();
    }

}
