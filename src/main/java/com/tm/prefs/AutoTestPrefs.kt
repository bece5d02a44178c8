/*
 * Exposes three persisted auto-test settings as preference-backed properties; the opt-in flag's
 * getter is named hasAutoTestOptIn for Java callers.
 */
package com.tm.prefs

internal object AutoTestPrefs {

    var autoTestConfig: String by PreferenceProperty(
        "KEY_AUTOTEST_CFG", ""
    )

    var isAutoTestSequenceActive: Boolean by PreferenceProperty(
        "KEY_AUTOTEST_SEQUENCE_ACTIVE",
        false,
    )

    @get:JvmName("hasAutoTestOptIn")
    var autoTestOptIn: Boolean by PreferenceProperty(
        "KEY_AUTOTEST_OPT_IN",
        false,
    )
}
