/*
 * Batches preference writes on one editor taken when the instance is created, through chainable
 * put and remove calls followed by apply. Each call skips and logs a null or empty key instead of
 * passing it to the editor, and nothing is stored until apply is called.
 */
package com.tm.prefs

import android.content.SharedPreferences
import com.tm.monitoring.Monitor

internal class PrefsEditor {

    private val preferences: SharedPreferences = SharedPrefs.getPrefs()

    private val editor: SharedPreferences.Editor = preferences.edit()

    fun putString(key: String?, value: String?): PrefsEditor {
        // Only the key is checked, so a null value is passed through to the editor.
        key?.takeIf { it.isNotEmpty() }?.let {
            editor.putString(it, value)
        } ?: logNullEntry(key, value)

        return this
    }

    fun putInt(key: String?, value: Int): PrefsEditor {
        key?.takeIf { it.isNotEmpty() }?.let {
            editor.putInt(it, value)
        } ?: logNullEntry(key, value)

        return this
    }

    fun putLong(key: String?, value: Long): PrefsEditor {
        key?.takeIf { it.isNotEmpty() }?.let {
            editor.putLong(it, value)
        } ?: logNullEntry(key, value)

        return this
    }

    fun putFloat(key: String?, value: Float): PrefsEditor {
        key?.takeIf { it.isNotEmpty() }?.let {
            editor.putFloat(it, value)
        } ?: logNullEntry(key, value)

        return this
    }

    fun putBoolean(key: String?, value: Boolean): PrefsEditor {
        key?.takeIf { it.isNotEmpty() }?.let {
            editor.putBoolean(it, value)
        } ?: logNullEntry(key, value)

        return this
    }

    fun remove(key: String?): PrefsEditor {
        key?.takeIf { it.isNotEmpty() }?.let {
            editor.remove(it)
        } ?: logNullEntry(key, Any())

        return this
    }

    fun apply() {
        // Commits, asynchronously, every put and remove made through this instance.
        editor.apply()
    }

    private fun logNullEntry(key: String?, value: Any?) {
        Monitor.logError(
            NullPointerException(
                "key or value have to be referenced - " +
                        "key: $key value: $value editor: $editor"
            )
        )
    }
}
