package com.tm.async

/**
 * submit returns a handle that cancels the runnable; shutdown followed by restartIfShutdown gives
 * a fresh pool.
 */
interface TaskExecutor {
    fun submit(runnable: Runnable): Cancelable
    fun restartIfShutdown()
    fun shutdown()
}
