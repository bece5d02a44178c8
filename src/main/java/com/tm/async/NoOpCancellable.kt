/*
 * Shared Cancelable whose cancel does nothing; PooledTaskExecutor hands it out when task
 * submission fails.
 */
package com.tm.async

internal object NoOpCancellable : Cancelable {
    override fun cancel() {}
}
