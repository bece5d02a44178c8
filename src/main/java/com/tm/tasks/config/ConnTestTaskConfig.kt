package com.tm.tasks.config

import org.json.JSONObject

/**
 * Adds connection test settings to a TaskConfigImpl; every TaskConfig member is delegated to it.
 */
data class ConnTestTaskConfig(
        val connTestInterval: Long,
        val isConnTestGpsLocationEnabled: Boolean,
        private val config: TaskConfigImpl
) : TaskConfig {

        /**
         * Zero or a negative interval means no connection test interval is set.
         */
        fun hasConnTestInterval() = connTestInterval > 0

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
         * State is kept only in the wrapped config; this wrapper holds none.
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
         * Time window and scheduling checks come from the wrapped config, so every wrapper of it
         * gives the same answers.
         */
        override fun isWithinTimeWindow(): Boolean {
                return config.isWithinTimeWindow()
        }

        /**
         * Scheduling changes the wrapped config, which may be shared with other wrappers.
         */
        override fun schedule() {
                return config.schedule()
        }
}
