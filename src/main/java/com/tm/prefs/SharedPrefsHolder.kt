/*
 * Opens the preferences file once, lazily on first access, using the configured name in private
 * mode, and records the first-open time if it is not stored yet.
 */
package com.tm.prefs

import android.content.Context
import android.content.SharedPreferences
import com.tm.connectivity.SystemStats
import com.tm.monitoring.Monitor

internal object SharedPrefsHolder {

    private val lazyPreferences: SharedPreferences by lazy {
        Monitor.getContext()
            .getSharedPreferences(Monitor.getConfiguration().localPrefsName, Context.MODE_PRIVATE)
            .apply {
                // Checked first so the init timestamp is written only when the file does not hold
                // one yet.
                if (!contains("KEY_PREF_FILE_INIT_TS")) {
                    edit()
                        .putLong("KEY_PREF_FILE_INIT_TS", SystemStats.getCurrentTimeMillis())
                        .apply()
                }
            }
    }

    val preferences: SharedPreferences
        get() = lazyPreferences
}
