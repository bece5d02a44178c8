package io.bravovia

import android.util.Log

/**
 * The consent layer's log, under one tag.
 */
internal object BravoviaLog {

    private const val TAG = "Bravovia"

    fun v(message: String) {
        // Every level shares TAG, so filtering on the tag shows all messages.
        Log.v(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
