/*
 * Adapts a Cancelable to DataRequest; cancelRequest cancels the task and always returns true.
 */
package com.tm.async

import com.ixvoza.netperform.data.DataRequest

class CancellableRequest(private val task: Cancelable): DataRequest {
    override fun cancelRequest(): Boolean {
        task.cancel()
        return true
    }
}
