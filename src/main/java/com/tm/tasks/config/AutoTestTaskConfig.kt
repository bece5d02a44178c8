/*
 * Pairs an optional auto test configuration with a TaskConfigImpl and forwards every TaskConfig
 * method to that wrapped instance, so time window, state and scheduling come from one place.
 * TaskScheduler casts a task of type AutoTestTask to this class and passes autoTestConfig on only
 * when it is non-null and both the auto test permission and opt-in are set.
 */
package com.tm.tasks.config

import com.tm.autotest.AutoTestConfig
import org.json.JSONObject

data class AutoTestTaskConfig(val autoTestConfig: AutoTestConfig?, private val config: TaskConfigImpl) : TaskConfig {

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

    /**
     * The state lives in the wrapped config; this class keeps none of its own.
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
     * TaskScheduler runs tasks outside this window at once and stores those inside it as a batch.
     */
    override fun isWithinTimeWindow(): Boolean {
        return config.isWithinTimeWindow()
    }

    override fun schedule() {
        return config.schedule()
    }
}
