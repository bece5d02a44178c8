package com.tm.tasks.config

import com.tm.monitoring.Monitor
import org.json.JSONObject

/**
 * Schedule Elements
 *
 * startTs: Task validity start
 * endTs: Task validity end
 */
interface TaskConfig {

    companion object {}

    /**
     * toString returns the json value rather than the enum name, so string templates and
     * serialization produce keys such as "event_task".
     */
    enum class TaskType(private val value: String) {
        Unknown(""),
        DeleteTask("delete_tasks"),
        EventTask("event_task"),
        AutoTestTask("autotest_task"),
        ConnectionTestTask("conn_test");

        override fun toString(): String {
            return value
        }

        companion object TaskTypeFactory {
            /**
             * Any string not listed here, including the empty string, yields Unknown.
             */
            fun fromValue(value: String):TaskType {
                return when (value) {
                    "delete_tasks" -> DeleteTask
                    "event_task" -> EventTask
                    "autotest_task" -> AutoTestTask
                    "conn_test" -> ConnectionTestTask
                    else -> Unknown
                }
            }
        }
    }

    /**
     * Returns the configuration in json format.
     *
     * @return The configuration json data.
     */
    fun getJsonData(): JSONObject

    /**
     * Returns the task type.
     *
     * @return the task type.
     */
    fun getType(): TaskType
    /**
     * Returns the assigned name of the configuration.
     *
     * @return The name of the configuration.
     */
    fun getName(): String

    /**
     * Returns the assigned identifier of the configuration.
     *
     * @return The identifier of the configuration.
     */
    fun getIdentifier(): String

    /**
     * Returns the assigned RAT of the configuration.
     *
     * @return The RAT of the configuration.
     */
    fun getRatType(): String

    fun getStartTs(): Long

    fun getEndTs(): Long

    fun getTxInterval(): Int

    /**
     * Returns the current state of the configuration.
     * @return
     * 1 -> Scheduled
     */
    fun getState(): Int

    fun setState(state: Int)

    /**
     * Returns the geofencing element (area the task is valid in).
     * @return [GeoFencingElement]
     */
    fun getGeoFencingElement(): GeoFencingElement

    fun getTaskRule(): TaskEventData?

    fun getActionElement(): ActionElement?

    fun hasActionElement(): Boolean = getActionElement() != null

    fun isGeoFenced(): Boolean = getGeoFencingElement().isValid()

    /**
     * Only checks that both bounds are set to positive values; it never compares them with the
     * current time.
     */
    fun isWithinTimeWindow(): Boolean =
            getStartTs() > 0 && getEndTs() > 0

    /**
     * State 1 means scheduled; every other value, including the default 0, counts as not
     * scheduled.
     */
    fun isScheduled(): Boolean =
            getState() == 1

    /**
     * The state is set before handing the config to the tracker, so the tracker already sees it as
     * scheduled.
     */
    fun schedule() {
        // state 1 marks the configuration as scheduled
        setState(1)
        val taskManager = Monitor.getInstance().taskManager
        taskManager.saveTask(this)
    }

    /**
     * Zero or a negative interval means no interval is configured.
     */
    fun hasTxInterval(): Boolean = getTxInterval() > 0

    /**
     * A task counts as rule-based only when a TaskEventData is present.
     */
    fun hasTaskRule(): Boolean = getTaskRule() != null
}
