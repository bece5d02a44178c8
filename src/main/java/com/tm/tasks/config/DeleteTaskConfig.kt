/*
 * Carries the selectors for deleting scheduled tasks and wraps a TaskConfigImpl to which every
 * TaskConfig method is delegated. When TaskScheduler meets a task of type DeleteTask outside its
 * time window, it casts it to this class and passes the six selector fields, in declaration order,
 * to the measurement store's deleteSchedTasks.
 */
package com.tm.tasks.config

import org.json.JSONObject

/**
 * TaskScheduler passes these fields positionally to deleteSchedTasks as type, name, id, start, end
 * and states, so reordering them here changes which argument each value fills.
 */
data class DeleteTaskConfig(val typeToDelete: String,
                            val nameToDelete: String,
                            val idToDelete: String,
                            val startTsToDelete: Long,
                            val endTsToDelete: Long,
                            val statesToDelete: Int,
                            private val config: TaskConfigImpl) : TaskConfig {

    override fun getType(): TaskConfig.TaskType =
        config.getType()
    override fun getStartTs(): Long =
        config.getStartTs()
    override fun getName(): String =
        config.getName()
    override fun getRatType(): String =
        config.getRatType()
    override fun getTaskRule(): TaskEventData? =
        config.getTaskRule()
    override fun getTxInterval(): Int =
        config.getTxInterval()
    override fun getEndTs(): Long =
        config.getEndTs()
    override fun getActionElement(): ActionElement? =
        config.getActionElement()
    override fun getGeoFencingElement(): GeoFencingElement =
        config.getGeoFencingElement()
    override fun getIdentifier(): String =
        config.getIdentifier()
    override fun getJsonData(): JSONObject =
        config.getJsonData()
    override fun getState(): Int =
        config.getState()

    override fun setState(value: Int) {
        config.setState(value)
    }

    override fun hasActionElement(): Boolean {
        return config.hasActionElement()
    }

    override fun isGeoFenced(): Boolean {
        return config.isGeoFenced()
    }

    override fun hasTaskRule(): Boolean {
        return config.hasTaskRule()
    }

    override fun hasTxInterval(): Boolean {
        return config.hasTxInterval()
    }

    override fun isScheduled(): Boolean {
        return config.isScheduled()
    }

    /**
     * Decides whether TaskScheduler deletes at once (false) or only stores the task with the
     * active batch (true).
     */
    override fun isWithinTimeWindow(): Boolean {
        return config.isWithinTimeWindow()
    }

    override fun schedule() {
        return config.schedule()
    }
}
