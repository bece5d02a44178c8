/*
 * Converts strings to and from Base64 without line wraps, treating text as UTF-8; on failure each
 * function logs the error and returns its input.
 */
package com.tm.prefs

import android.util.Base64
import com.tm.monitoring.Monitor

// Returns the input unchanged when it cannot be decoded
internal fun decodeBase64(value: String): String {
    return try {
        val data: ByteArray = value.toByteArray(Charsets.UTF_8)
        // Decoded bytes that are not valid UTF-8 turn into replacement characters rather than
        // raising an exception.
        String(Base64.decode(data, Base64.NO_WRAP), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        Monitor.logError(e)
        value
    }
}

internal fun encodeBase64(value: String): String {
    return try {
        val data = value.toByteArray(Charsets.UTF_8)
        Base64.encodeToString(data, Base64.NO_WRAP)
    } catch (e: Exception) {
        Monitor.logError(e)
        value
    }
}
