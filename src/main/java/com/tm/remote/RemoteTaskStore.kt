package com.tm.remote

import com.tm.connectivity.SystemStats
import com.tm.consent.MeasurementStore

/**
 * This class manages remote task ids, we are only storing IDs here, we differentiate different remote tasks by their id.
 */
class RemoteTaskStore(private val dataHelper: MeasurementStore) {

    companion object RemoteTaskStoreFactory

    /**
     * Loaded once at construction. This list is then the working copy, mutated in place, and is
     * written back only by persist.
     */
    private var remoteTaskIds = dataHelper.loadRemoteTaskIds()

    private fun persist(remoteTaskIds: List<RemoteTaskId>) {
        // Drops entries last processed more than 50 days before the current time. For example, 50 *
        // 86400000 = 4,320,000,000 ms.
        val remoteIdsRecentEntries = filterRecent(remoteTaskIds, 50)

        dataHelper.saveRemoteTaskIds(remoteIdsRecentEntries)
    }

    /**
     * Helper method to return recent remote task ids
     * @param remoteTasks -> list of remote task ids
     * @param days -> days as cutoff
     * @return list with recent remote task ids if any
     */
    fun filterRecent(remoteTasks: List<RemoteTaskId>, days: Int): List<RemoteTaskId> {
        // The multiplier is a Long, so large day counts do not overflow Int arithmetic.
        val minTime = SystemStats.getCurrentTimeMillis() - (days * 86400000L)
        val result = mutableListOf<RemoteTaskId>()
        remoteTasks.forEach {
            if (it.lastTimeProcessed >= minTime) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * It will return a list of taskIds that are due to for processing, or empty list if none are due
     * @param receivedRemoteTasks the new list of received tasks
     * @return the list of tasks ready for execution or empty list if not any
     */
    @Synchronized fun mergeIds(receivedRemoteTasks: List<RemoteTaskId>): List<Long> =
        mergeRemoteTasks(receivedRemoteTasks).map { it.taskId }

    /**
     * This will return a list of tasks that are due for processing.
     * Further details:
     * We add any received tasks that are new and don't exist in the list, and refresh the ones already stored
     * while keeping their last processing time
     * Stored ids that were not received are not returned
     * We check for max age for each task elapsed
     *
     * Finally, we make sure we update the timestamp of last execution per task, persist the stored ids
     * if any task is due and return the list
     * @param receivedRemoteTaskIds the list of received tasks @see[mergeIds(List<RemoteTaskId>)]
     * @return list of remote tasks that are ready to be processed
     */
    fun mergeRemoteTasks(receivedRemoteTaskIds: List<RemoteTaskId>): List<RemoteTaskId> {
        // Empty input returns early and leaves the stored list and its persisted copy untouched.
        if (receivedRemoteTaskIds.isEmpty()) {
            return listOf()
        }

        // Must run before filterDue, so that new ids are present and refreshed entries carry the
        // received maxAgeSec.
        addOrRefresh(receivedRemoteTaskIds)

        val dueTasks = filterDue(remoteTaskIds, receivedRemoteTaskIds)
        // These are the same objects held in remoteTaskIds, so persist saves the new timestamps.
        dueTasks.forEach {
            it.lastTimeProcessed = SystemStats.getCurrentTimeMillis()
        }

        // Nothing is written when no task is due, so timestamps only change on disk together with
        // a returned task.
        if (dueTasks.isNotEmpty()) {
            persist(remoteTaskIds)
        }

        return dueTasks
    }

    private fun addOrRefresh(list: List<RemoteTaskId>) {
        list.forEach {
            if (!remoteTaskIds.contains(it)) {
                remoteTaskIds.add(it)
            } else {
                refreshProcessed(it)
            }
        }
    }

    private fun refreshProcessed(remoteTaskId: RemoteTaskId) {
        val taskToRemove = remoteTaskIds.find { remoteTaskId == it }
        if (taskToRemove != null) {
            remoteTaskIds.remove(taskToRemove)
            // Takes maxAgeSec and source from the received copy but keeps the stored processing
            // time, so receiving a task again does not reset its timer.
            val updatedTask = RemoteTaskId(remoteTaskId.taskId, remoteTaskId.maxAgeSec, taskToRemove.lastTimeProcessed, remoteTaskId.source)
            remoteTaskIds.add(updatedTask)
        }
    }

    private fun filterDue(storedTaskIds: List<RemoteTaskId>, receivedTaskIds: List<RemoteTaskId>):
            List<RemoteTaskId> {
        val result = mutableListOf<RemoteTaskId>()
        storedTaskIds.forEach {
            // With maxAgeSec 30, a task is due once 30000 ms have passed since it was last
            // processed. The stored ids that were not received are never returned.
            if ((SystemStats.getCurrentTimeMillis() - it.lastTimeProcessed) >= (it.maxAgeSec * 1000) && receivedTaskIds.contains(it)) {
                result.add(it)
            }
        }
        return result
    }
}
