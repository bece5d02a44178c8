/*
 * Implements TaskConfig by returning the values passed to its constructor. Only state can change,
 * through setState, which the interface's schedule() uses to set 1 before saving.
 */
package com.tm.tasks.config

import org.json.JSONObject

/**
 * The defaults fail the interface's checks: zero timestamps fail isWithinTimeWindow, zero
 * txInterval fails hasTxInterval, and a null rule or action makes hasTaskRule or hasActionElement
 * false.
 */
data class TaskConfigImpl(
        private val jsonData: JSONObject = JSONObject(),
        private val type: TaskConfig.TaskType = TaskConfig.TaskType.Unknown,
        private val name: String = "",
        private val identifier: String = "",
        private val ratType: String = "",
        private val startTs:Long = 0L,
        private val endTs:Long = 0L,
        private val txInterval: Int = 0,
        private var state: Int = 0,
        private val geoFencingElement: GeoFencingElement = GeoFencingElement(),
        private val taskRule: TaskEventData? = null,
        private val actionElement: ActionElement? = null
        ): TaskConfig {

    override fun getJsonData(): JSONObject {
        return jsonData
    }

    override fun getType(): TaskConfig.TaskType {
        return type
    }

    override fun getName(): String {
        return name
    }

    override fun getIdentifier(): String {
        return identifier
    }

    override fun getRatType(): String {
        return ratType
    }

    override fun getStartTs(): Long {
        return startTs
    }

    override fun getEndTs(): Long {
        return endTs
    }

    override fun getTxInterval(): Int {
        return txInterval
    }

    override fun getState(): Int {
        return state
    }

    /**
     * state is a constructor property, so the generated equals and hashCode change after
     * schedule() sets it to 1. A config kept in a hash-based collection may then not be found.
     */
    override fun setState(state: Int) {
        this.state = state
    }

    override fun getGeoFencingElement(): GeoFencingElement {
        return geoFencingElement
    }

    override fun getTaskRule(): TaskEventData? {
        return taskRule
    }

    override fun getActionElement(): ActionElement? {
        return actionElement
    }
}
