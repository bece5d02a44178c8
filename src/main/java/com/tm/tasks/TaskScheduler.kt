package com.tm.tasks

import com.tm.async.Schedulers
import com.tm.config.ConfigLoader
import com.tm.monitoring.Monitor
import com.tm.monitoring.TmEvent
import com.tm.prefs.AutoTestPrefs
import com.tm.task.TaskManager
import com.tm.tasks.config.AutoTestTaskConfig
import com.tm.tasks.config.DeleteTaskConfig
import com.tm.tasks.config.TaskConfig

/**
 * Task scheduler component
 *
 * Supported classes of tasks:
 *
 * DeleteTask - data delete task
 * EventTask - an event driven task creates new event
 * AutoTestTask - forwards an auto test configuration
 */
internal class TaskScheduler(private val repository: TaskRepository) {

    /**
     * Loads tasks data by id and dispatches the contained tasks.
     *
     * @param taskId - task id
     */
    fun fetchTaskAsync(taskId: Long) {
        // Runs on the IO scheduler so loading and decoding never block the caller; failures are
        // only logged, never thrown back.
        Schedulers.getIoScheduler().execute { fetchTask(taskId) }
    }

    /**
     * Triggers a reset of the tracker rules
     */
    fun syncTasks() {
        // The tracker reset happens on the IO scheduler, after any work queued there earlier.
        Schedulers.getIoScheduler().execute(SyncRunnable())
    }

    private fun fetchTask(taskId: Long) {
        // A null or empty payload counts as a load failure: it is logged and nothing is
        // dispatched.
        val encTaskData = repository.loadBytes(taskId)?.takeIf {
            it.isNotEmpty()
        } ?: return Monitor.logError(Exception("Could not load task from remote server. [id=$taskId]"))
        // Any decode or parse failure drops the whole batch, so no task from a bad payload runs or
        // is stored.
        try {
            val taskData = ConfigLoader.decodeJson(encTaskData)
            dispatchTasks(TaskConfigParser().parse(taskData))
        } catch (ex: Exception) {
            Monitor.logError(ex)
        }
    }

    /**
     * Executed in iOScheduler
     */
    private fun dispatchTasks(tasks: List<TaskConfig>) {
        // Tasks outside their time window run once, right away; only tasks inside the window are
        // stored and handed to the tracker.
        filterInactive(tasks).forEach {
            executeTask(it)
        }
        val activeTasks = filterActive(tasks)
        // Skipping an empty batch avoids storing an empty list and resetting the tracker for
        // nothing.
        if (activeTasks.isNotEmpty()) scheduleBatch(activeTasks)
    }

    private fun filterActive(tasks: List<TaskConfig>): List<TaskConfig> {
        return tasks.filter {
            it.isWithinTimeWindow()
        }
    }

    private fun filterInactive(tasks: List<TaskConfig>): List<TaskConfig> {
        return tasks.filter {
            !it.isWithinTimeWindow()
        }
    }

    private fun executeTask(task: TaskConfig) {
        // The casts assume the parser builds the matching subclass for each type; a mismatch
        // throws and is logged by fetchTask.
        when (task.getType()) {
            TaskConfig.TaskType.DeleteTask -> deleteTask(task as DeleteTaskConfig)
            TaskConfig.TaskType.EventTask -> handleTimeEvent(task)
            TaskConfig.TaskType.AutoTestTask -> forwardAutoTest(task as AutoTestTaskConfig)
            else -> {}
        }
    }

    private fun scheduleBatch(tasks: List<TaskConfig>) {
        // Queued on the IO scheduler, so storing and the tracker reset run after this dispatch
        // returns.
        Schedulers.getIoScheduler().execute(TaskListRunnable(tasks))
    }

    private fun deleteTask(taskItem: DeleteTaskConfig) {
        Monitor.getMeasurementStore().deleteSchedTasks(
            taskItem.typeToDelete, taskItem.nameToDelete, taskItem.idToDelete,
            taskItem.startTsToDelete, taskItem.endTsToDelete, taskItem.statesToDelete
        )
    }

    /**
     * This is a simplified implementation of the EventTask.
     *
     * Time events are reported as a new event
     */
    fun handleTimeEvent(task: TaskConfig) {
        // Only a rule whose event key equals the TIME_EVENT code as a string reports an event; a
        // missing rule or other key does nothing.
        when (task.getTaskRule()?.eventId) {
            TmEvent.EventType.TIME_EVENT.getCode().toString() -> {
                val event = TmEvent(TmEvent.EventType.TIME_EVENT)
                Monitor.getInstance().dispatchEvent(event)
            }
        }
    }

    fun forwardAutoTest(taskConfig: AutoTestTaskConfig) {
        // A task with no auto test configuration is ignored.
        val config = taskConfig.autoTestConfig ?: return
        // Both the permission grant and the auto test opt-in are needed before the task reaches
        // the auto test manager.
        if (Monitor.getPermissionModule().isSpeedtestAuto() && AutoTestPrefs.autoTestOptIn) {
            Monitor.getMonitorComponent()?.autoTestManager?.maybeStartTask(config)
        }
    }

    /**
     * Background processing of tracking rules
     */
    private class SyncRunnable : Runnable {
        override fun run() {
            val taskManager = Monitor.getInstance().taskManager
            taskManager.loadTasks()
        }
    }

    /**
     * Background processing of the new task rules. The entire list is persisted before
     * initialising tracking component with new rules
     */
    private class TaskListRunnable(private val tasks: List<TaskConfig>) : Runnable {

        /**
         * Tasks are stored before the reset so the tracker reloads the new rules, not the old
         * ones.
         */
        override fun run() {
            TaskManager.storeTasks(tasks)
            Monitor.getInstance().taskManager.loadTasks()
        }
    }
}
