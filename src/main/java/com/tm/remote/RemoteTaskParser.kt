/*
 * Turns a JSON "tasks" array into RemoteTaskId values tagged with their source. parseTasks walks
 * the array and hands each element to parseTask. It keeps only entries with a positive id that is
 * not already in the result, so the first occurrence of a duplicate id wins. parseTask returns an
 * invalid default for null or id-less elements.
 */
package com.tm.remote

import org.json.JSONObject

class RemoteTaskParser {

    companion object RemoteTaskParserFactory {

        @JvmStatic
        fun parseTasks(jsonObject: JSONObject, source: TaskSource): List<RemoteTaskId> {
            val tasks = mutableListOf<RemoteTaskId>()

            if (jsonObject.has("tasks")) {
                val tasksJSONArray = jsonObject.optJSONArray("tasks")
                tasksJSONArray?.let {
                    for (index in 0 until it.length()) {
                        val remoteTaskId = parseTask(it.optJSONObject(index), source)
                        // contains compares by taskId, so a later entry with the same id but a
                        // different max_age_seconds is dropped.
                        if (remoteTaskId.isValid() && !tasks.contains(remoteTaskId)) {
                            tasks.add(remoteTaskId)
                        }
                    }
                }
            }

            return tasks
        }

        fun parseTask(obj: JSONObject?, source: TaskSource): RemoteTaskId {
            if (obj == null) {
                return RemoteTaskId()
            }

            val taskId = if (obj.has("id")) {
                obj.optLong("id", 0)
            } else {
                0
            }

            val maxAgeSec = if (obj.has("max_age_seconds")) {
                obj.optLong("max_age_seconds", 30)
            } else {
                30
            }

            val task = RemoteTaskId()
            if (taskId > 0) {
                return RemoteTaskId(taskId, maxAgeSec, 0, source)
            }

            return task
        }
    }
}
