/*
 * Property delegate that reads and writes one preference key, choosing the typed SharedPreferences
 * getter or setter from the runtime type of the default or of the new value. Supported types are
 * Long, String, Int, Boolean and Float; anything else, including a null default, throws
 * IllegalArgumentException on access.
 */
package com.tm.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal open class PreferenceProperty<T>(private val key: String, private val defaultValue: T) :
    ReadWriteProperty<Any?, T> {

    /**
     * Taken once at construction, so creating a delegate already opens the preferences through
     * SharedPrefsHolder.
     */
    private val preferences: SharedPreferences = SharedPrefsHolder.preferences

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        preferences.readValue(key, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        preferences.apply {
            writeValue(key, value)
        }
    }

    /**
     * Dispatch follows the default's type, not the stored one, so a key holding a different type
     * makes the typed getter throw ClassCastException.
     */
    private fun SharedPreferences.readValue(key: String, defaultValue: T): T {
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue) {
            is Long -> getLong(key, defaultValue)
            is String -> getString(key, defaultValue)
            is Int -> getInt(key, defaultValue)
            is Boolean -> getBoolean(key, defaultValue)
            is Float -> getFloat(key, defaultValue)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        } as T
    }

    private fun SharedPreferences.writeValue(key: String, value: T) {
        // Each assignment opens its own editor and applies it asynchronously.
        edit().run {
            when (value) {
                is Long -> putLong(key, value)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
            }
        }.apply()
    }
}
