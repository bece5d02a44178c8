/*
 * Runs Runnables on a fixed thread pool, one thread per available processor by default, with
 * threads named after the executor. execute submits to the current pool and returns a handle that
 * cancels the Future with interruption. After shutdown, restartIfShutdown must be called before
 * execute works again, since it replaces the executor field with a new pool.
 */
package com.tm.async

import com.tm.monitoring.Monitor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class PooledTaskExecutor @JvmOverloads constructor(
    private val name: String,
    private val threadCount: Int = Runtime.getRuntime().availableProcessors()
) : TaskExecutor {

    private var executor: ExecutorService = createNewExecutor()

    private fun createNewExecutor(): ExecutorService {
        return Executors.newFixedThreadPool(threadCount, NamedThreadFactory(name))
    }

    override fun restartIfShutdown() {
        if (executor.isShutdown) {
            executor = createNewExecutor()
        }
    }

    override fun execute(runnable: Runnable): Cancelable {
        try {
            val future = executor.submit(runnable)
            return FutureCancellable(future)
        } catch (e: Exception) {
            Monitor.logError(e)
            return NoOpCancellable
        }
    }

    override fun shutdown() {
        shutdownAndAwait()
    }

    // Waits up to five seconds for running tasks before forcing the pool down
    private fun shutdownAndAwait() {
        executor.shutdown()
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            Monitor.logError(e)
            executor.shutdownNow()
        }
    }

    internal inner class FutureCancellable(private val future: Future<*>) : Cancelable{
        override fun cancel() {
            future.cancel(true)
        }
    }

}
