package com.tm.tasks

import com.tm.autotest.AutoTestConfig
import com.tm.tasks.config.ActionElement
import com.tm.tasks.config.AutoTestTaskConfig
import com.tm.tasks.config.ConnTestTaskConfig
import com.tm.tasks.config.DeleteTaskConfig
import com.tm.tasks.config.GeoFencingElement
import com.tm.tasks.config.NotificationAction
import com.tm.tasks.config.TaskConfig
import com.tm.tasks.config.TaskConfigImpl
import com.tm.tasks.config.TaskEventData
import org.json.JSONObject

/**
 * Builds task configurations from json.
 *
 * Task data holds its tasks in the array "tasks". Every task is one object, which is kept as the
 * json data of its configuration, so a stored task is read back with fromJson:
 *
 * type, id: task type value and identifier (required)
 * name, ratType, startTs, endTs, txInterval: the schedule elements
 * geoFencing: centerLat, centerLon, radiusLat, radiusLon
 * taskRule: the TaskEventData fields
 * action: type, tickerText, title, summary, content, url, tone (0/1), notificationAction {type, action}
 * delete: type, name, id, startTs, endTs, state (DeleteTask)
 * autoTest: an auto test configuration (AutoTestTask)
 * connTestInterval, connTestGps (0/1): connection test settings (ConnectionTestTask)
 */
class TaskConfigParser {

    /**
     * A malformed entry throws, so the whole task data is refused.
     */
    fun parse(taskData: JSONObject): List<TaskConfig> {
        val tasks = mutableListOf<TaskConfig>()
        // A missing tasks array gives an empty list, not an error; an empty array gives one too.
        val tasksArray = taskData.optJSONArray("tasks") ?: return tasks
        for (index in 0 until tasksArray.length()) {
            // getJSONObject throws for an entry that is not an object, and fromJson throws when
            // type or id is missing, so one bad entry fails the whole parse.
            tasks.add(fromJson(tasksArray.getJSONObject(index)))
        }
        return tasks
    }

    /**
     * The state is not part of the json; a new configuration starts unscheduled.
     */
    fun fromJson(obj: JSONObject): TaskConfig {
        // The whole object is kept as jsonData, including subtype blocks such as delete or
        // autoTest, so fromJson can rebuild the same configuration.
        val config = TaskConfigImpl(
                jsonData = obj,
                type = TaskConfig.TaskType.fromValue(obj.getString("type")),
                name = obj.optString("name", ""),
                identifier = obj.getString("id"),
                ratType = obj.optString("ratType", ""),
                startTs = obj.optLong("startTs", 0L),
                endTs = obj.optLong("endTs", 0L),
                txInterval = obj.optInt("txInterval", 0),
                geoFencingElement = parseGeoFencing(obj.optJSONObject("geoFencing")),
                taskRule = obj.optJSONObject("taskRule")?.let { parseTaskRule(it) },
                actionElement = obj.optJSONObject("action")?.let { parseAction(it) }
        )

        // Subtype configurations wrap the base configuration; other types get it as it is.
        return when (config.getType()) {
            // A missing delete block is parsed as an empty object, so every filter takes its
            // match-any default.
            TaskConfig.TaskType.DeleteTask -> parseDeleteTask(obj.optJSONObject("delete") ?: JSONObject(), config)
            // A missing autoTest block gives a null auto test configuration rather than an error.
            TaskConfig.TaskType.AutoTestTask -> AutoTestTaskConfig(
                    obj.optJSONObject("autoTest")?.let { AutoTestConfig.Builder(it).build() }, config)
            // connTestGps is true only for the value 1; any other number reads as false.
            TaskConfig.TaskType.ConnectionTestTask -> ConnTestTaskConfig(
                    obj.optLong("connTestInterval", 0L), obj.optInt("connTestGps", 0) == 1, config)
            else -> config
        }
    }

    private fun parseGeoFencing(obj: JSONObject?): GeoFencingElement {
        if (obj == null) {
            return GeoFencingElement()
        }
        // -1 marks an unset coordinate or radius; a missing geoFencing block gives the default
        // element instead.
        return GeoFencingElement(
                obj.optDouble("centerLat", -1.0),
                obj.optDouble("centerLon", -1.0),
                obj.optDouble("radiusLat", -1.0),
                obj.optDouble("radiusLon", -1.0)
        )
    }

    private fun parseTaskRule(obj: JSONObject): TaskEventData {
        // The defaults leave the rule open: hours 0 to 24, and call durations and timespan up to
        // Int.MAX_VALUE.
        return TaskEventData(
                eventId = obj.optString("eventId", ""),
                startHour = obj.optInt("startHour", 0),
                endHour = obj.optInt("endHour", 24),
                delayMinutes = obj.optInt("delayMinutes", 0),
                retransmitInterval = obj.optInt("retransmitInterval", 0),
                tmEventLimit = obj.optInt("tmEventLimit", 0),
                roEventLimit = obj.optInt("roEventLimit", 0),
                minCallDuration = obj.optInt("minCallDuration", 0),
                maxCallDuration = obj.optInt("maxCallDuration", Int.MAX_VALUE),
                maxCallTimespan = obj.optInt("maxCallTimespan", Int.MAX_VALUE)
        )
    }

    private fun parseAction(obj: JSONObject): ActionElement {
        val notificationAction = obj.optJSONObject("notificationAction")?.let {
            // Without notificationAction, the action gets null rather than a default notification
            // action.
            NotificationAction(NotificationAction.NotificationTypes.fromKey(it.optString("type", "")),
                    it.optString("action", ""))
        }
        return ActionElement(
                obj.optString("tickerText", ""),
                obj.optString("title", ""),
                obj.optString("summary", ""),
                obj.optString("content", ""),
                obj.optString("url", ""),
                obj.optInt("tone", 0) == 1,
                notificationAction,
                obj.optString("type", "")
        )
    }

    /**
     * Unset filters match any record: empty strings, zero times and the state -1.
     */
    private fun parseDeleteTask(obj: JSONObject, config: TaskConfigImpl): DeleteTaskConfig {
        return DeleteTaskConfig(
                obj.optString("type", ""),
                obj.optString("name", ""),
                obj.optString("id", ""),
                obj.optLong("startTs", 0L),
                obj.optLong("endTs", 0L),
                obj.optInt("state", -1),
                config
        )
    }
}
