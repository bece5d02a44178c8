/*
 * Wraps a Kotlin lambda as a Runnable so schedulers can run it.
 */
package com.tm.servicestate

internal class CallbackRunnable internal constructor(
    private val callback: () -> Unit
) : Runnable {
    override fun run() {
        callback()
    }
}
