package com.tm.tasks.config

import com.tm.autotest.AutoTestConfig
import org.json.JSONObject

/**
 * Adds an auto test configuration to a TaskConfigImpl; every TaskConfig member is delegated to it.
 */
data class AutoTestTaskConfig(val autoTestConfig: AutoTestConfig?, private val config: TaskConfigImpl) : TaskConfig {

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
     * State changes go to the wrapped config, so this wrapper keeps no state of its own.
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
     * The time window check belongs to the wrapped config; TaskScheduler uses it to choose between
     * running now and storing.
     */
    override fun isWithinTimeWindow(): Boolean {
        return config.isWithinTimeWindow()
    }

    /**
     * Scheduling is delegated as well, so the wrapped config holds the scheduled state seen by
     * isScheduled.
     */
    override fun schedule() {
        return config.schedule()
    }
}
