/*
 * Turns a push-message JSON string into a PushMessage and falls back to the all-default message
 * for null, empty, malformed or non-Android payloads. Because the result is immutable, each flag
 * is applied through copy in a fixed order: first the upload flag, then the tasks, whose ids
 * RemoteTaskParser parses with source PUSH.
 */
package com.tm.push

import com.tm.monitoring.Monitor
import com.tm.remote.RemoteTaskParser
import com.tm.remote.TaskSource
import org.json.JSONException
import org.json.JSONObject

class PushMessageParser {

    fun parse(pushMessage: String?): PushMessage {

        val result = PushMessage()

        if (pushMessage.isNullOrEmpty()) {
            return result
        }

        val jsonObject: JSONObject
        try {
            jsonObject = JSONObject(pushMessage)
        } catch (e: JSONException) {
            Monitor.logError(e)
            return result
        }

        if (!isValidForAndroid(jsonObject)) {
            return result
        }

        val uploadResult = if (jsonObject.has(KEY_PM_UPLOAD)) {
            // Only a value that reads as the integer 1 enables upload; for example, 0, 2 or a
            // non-numeric value gives false.
            result.copy(uploadMeasurements = jsonObject.optInt(KEY_PM_UPLOAD, 0) == 1)
        } else {
            result
        }

        return if (jsonObject.has(KEY_PM_TASK_IDS)) {
            uploadResult.copy(
                taskIdsReceived = true,
                remoteTaskIds = RemoteTaskParser.parseTasks(jsonObject, TaskSource.PUSH)
            )
        } else {
            uploadResult
        }

    }

    /**
     * A payload with no os key is accepted; with one, its value must contain "android" as a
     * substring, so "android,ios" passes and "ios" fails.
     */
    private fun isValidForAndroid(json: JSONObject): Boolean {
        val containsOsInfo: Boolean = json.has(TAG_OS)
        if (containsOsInfo) {
            if (!json.has(TAG_OS)) {
                return false
            }
            val os = json.optString(TAG_OS)
            if (!os.contains(ANDROID)) {
                return false
            }
        }
        return true
    }

    companion object {

        private const val KEY_PM_UPLOAD = "upload_measurements"
        private const val KEY_PM_TASK_IDS = "tasks"
        private const val TAG_OS = "os"
        private const val ANDROID = "android"
    }
}
