/*
 * Speed test trigger with a numeric id and a configuration string; either lookup falls back to
 * USER_INITIATED on unknown input, so fromId(7) gives USER_INITIATED.
 */
package com.tm.speedtest.config

enum class TestTrigger(private val id: Int, val configValue: String) {
    USER_INITIATED(0, "manual"),

    AUTOMATIC(1, "automatic");

    companion object {

        @JvmStatic
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: USER_INITIATED

        @JvmStatic
        fun fromConfigValue(value: String) = entries.firstOrNull { it.configValue == value }
            ?: USER_INITIATED
    }

    fun getId(): Int {
        return id
    }
}
