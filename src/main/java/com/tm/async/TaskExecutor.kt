package com.tm.async

/**
 * execute returns a handle that cancels the runnable; shutdown followed by restartIfShutdown gives
 * a fresh pool.
 */
interface TaskExecutor {
    fun execute(runnable: Runnable): Cancelable
    fun restartIfShutdown()
    fun shutdown()
}
