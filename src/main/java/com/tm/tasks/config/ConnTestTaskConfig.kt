/*
 * Adds a connection test interval and a GPS location flag to a TaskConfigImpl, delegating every
 * TaskConfig method to that wrapped config. Only the two added fields and hasConnTestInterval
 * belong to this class; type, time window, state and scheduling all come from the wrapped
 * instance.
 */
package com.tm.tasks.config

import org.json.JSONObject

/**
 * As a data class, equals and hashCode compare the interval, the flag and the wrapped config
 * together.
 */
data class ConnTestTaskConfig(
        val connTestInterval: Long,
        val isConnTestGpsLocationEnabled: Boolean,
        private val config: TaskConfigImpl
) : TaskConfig {

        /**
         * True only for a positive interval: 0 or a negative value such as -1 yields false, so
         * non-positive values mean no interval.
         */
        fun hasConnTestInterval() = connTestInterval > 0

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
         * Stores the state in the wrapped config, so getState reads back the same value.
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

        override fun isWithinTimeWindow(): Boolean {
                return config.isWithinTimeWindow()
        }

        override fun schedule() {
                return config.schedule()
        }
}
