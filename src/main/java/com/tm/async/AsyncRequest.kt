/*
 * Runs a Callable on the computation scheduler and reports its outcome to a ResultObserver on the
 * main scheduler. execute wraps the work in an AsyncWorker, submits it, and returns a DataRequest
 * whose cancelRequest cancels the submitted task.
 */
package com.tm.async

import com.tm.monitoring.Monitor
import com.ixvoza.netperform.data.DataRequest
import java.util.concurrent.Callable

class AsyncRequest<T>(private val work: Callable<T>) {

    /**
     * Open so callers can subclass it and override only the callback they need; both defaults do
     * nothing.
     */
    open class NoOpResultObserver<T> : ResultObserver<T> {
        override fun onSuccess(result: T) {}

        override fun onError(error: Throwable) {}
    }

    interface ResultObserver<in T> {
        fun onSuccess(result: T)
        fun onError(error: Throwable)
    }

    fun execute(observer: ResultObserver<T>): DataRequest {
        val worker = AsyncWorker(observer, work)
        val task = Schedulers.getComputationScheduler().execute(worker)
        return CancellableRequest(task)
    }

    inner class AsyncWorker(
        private val observer: ResultObserver<T>,
        private val work: Callable<T>
    ) : Runnable {
        /**
         * Set by run only when the Callable throws, then read by the runnable posted to the main
         * scheduler to choose onError.
         */
        private var error: Throwable? = null

        override fun run() {
            val result = try {
                work.call()
            } catch (e: Exception) {
                Monitor.logError(e)
                error = e
                null
            }
            postResult(result)
        }

        // Hands the outcome to the observer on the main scheduler; a null result without an error notifies nobody
        private fun postResult(result: T?) {
            Schedulers.getMainScheduler().execute(object : Runnable {
                override fun run() {
                    val err = error
                    if (result != null) {
                        observer.onSuccess(result!!)
                    } else if (err != null) {
                        observer.onError(err!!)
                    }
                }
            })
        }
    }

}
