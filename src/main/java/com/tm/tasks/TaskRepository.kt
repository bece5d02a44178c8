package com.tm.tasks

import com.tm.config.NetPerformConfig
import com.tm.consent.DataCodec

/**
 * Loads the data of remote tasks from the configuration server (core.url.cfg), which serves the
 * encoded task data of a task id under /mobile_clients/tasks/.
 */
internal class TaskRepository(private val configuration: NetPerformConfig) {

    /**
     * Returns the encoded task data; a failed download gives an empty array, which the
     * scheduler logs as a load failure.
     */
    fun loadBytes(taskId: Long): ByteArray? {
        // The task id is the last path segment, e.g. task 42 is read from cfgUrl +
        // "/mobile_clients/tasks/42".
        return DataCodec.decodeBytes(configuration.cfgUrl + "/mobile_clients/tasks/" + taskId)
    }
}
