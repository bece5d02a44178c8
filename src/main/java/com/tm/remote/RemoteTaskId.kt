/*
 * Holds one remote task's id, the age in seconds after which it is due again, its last processing
 * time and its source, with identity given by the id alone.
 */
package com.tm.remote

data class RemoteTaskId(val taskId: Long= -1L, val maxAgeSec: Long = 30,
                        var lastTimeProcessed: Long = 0L, val source: TaskSource = TaskSource.UNKNOWN) {

    constructor(taskId: Long, maxAgeSec: Long, lastTimeProcessed: Long) :
            this(taskId, maxAgeSec, lastTimeProcessed, TaskSource.UNKNOWN)

    fun isValid(): Boolean {
        return taskId > 0
    }

    override fun hashCode(): Int {
        return taskId.hashCode()
    }

    /**
     * Only taskId is compared, so list contains and find match entries whose age, time or source
     * differ, and hashCode agrees.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RemoteTaskId) {
            return false
        }

        return taskId == other.taskId
    }
}
