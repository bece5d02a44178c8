package com.tm.tasks.config

import org.json.JSONObject

/**
 * Holds the filters passed in order to deleteRecords; every TaskConfig member is delegated to the
 * wrapped config.
 */
data class DeleteTaskConfig(val typeToDelete: String,
                            val nameToDelete: String,
                            val idToDelete: String,
                            val startTsToDelete: Long,
                            val endTsToDelete: Long,
                            val statesToDelete: Int,
                            private val config: TaskConfigImpl) : TaskConfig {

    override val type: TaskConfig.TaskType
        get() = config.type
    override val startTs: Long
        get() = config.startTs
    override val name: String
        get() = config.name
    override val ratType: String
        get() = config.ratType
    override val taskRule: TaskEventData?
        get() = config.taskRule
    override val txInterval: Int
        get() = config.txInterval
    override val endTs: Long
        get() = config.endTs
    override val actionElement: ActionElement?
        get() = config.actionElement
    override val geoFencingElement: GeoFencingElement?
        get() = config.geoFencingElement
    override val identifier: String
        get() = config.identifier
    override val jsonData: JSONObject
        get() = config.jsonData
    override val state: Int
        get() = config.state

    /**
     * State changes go to the wrapped config, which keeps the only copy.
     */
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
     * When this is false the scheduler runs the delete at once instead of storing it.
     */
    override fun isWithinTimeWindow(): Boolean {
        return config.isWithinTimeWindow()
    }

    /**
     * Scheduling is delegated, so isScheduled shows the scheduled state of the wrapped config.
     */
    override fun schedule() {
        return config.schedule()
    }
}
