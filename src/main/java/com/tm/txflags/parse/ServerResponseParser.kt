/*
 * Interprets a server's JSON reply. parseJson turns text into an object and never throws on empty
 * or malformed input. The other methods read the status, length, tasks and config id from that
 * object.
 */
package com.tm.txflags.parse

import com.tm.remote.ConfigId
import com.tm.remote.RemoteTaskId
import com.tm.remote.RemoteTaskParser
import com.tm.remote.TaskSource
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

class ServerResponseParser {
    fun isSuccessful(ioException: String, status: Int, length: Int): Boolean {
        // Success needs all three conditions: HTTP 200, an empty error string and a positive
        // length. A missing status reads as -1 and a missing length as 0, so both fail the check.
        return status == HttpURLConnection.HTTP_OK && ioException.isEmpty() && length > 0
    }

    fun isValidResponse(ioException: String, serverResponse:JSONObject) : Boolean {
        return isSuccessful(ioException, getStatus(serverResponse), getLength(serverResponse))
    }

    fun parseTasks(serverResponse: JSONObject) : List<RemoteTaskId> {
        // Without a tasks key, no parsing is attempted.
        return if (serverResponse.has(TASKS)) {
            RemoteTaskParser.parseTasks(serverResponse, TaskSource.LANDING_ZONE)
        } else {
            emptyList()
        }
    }

    fun parseJson(serverResponse: String): JSONObject {
        return try {
            if (serverResponse.isNotEmpty()) JSONObject(serverResponse) else JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getTimestamp(serverResponse: JSONObject): Long {
        return ConfigId.parse(serverResponse).configId
    }

    companion object {
        private const val TASKS = "tasks"
    }

    private fun getStatus(obj: JSONObject): Int {
        return obj.optInt("status", -1)
    }

    private fun getLength(obj: JSONObject): Int {
        return obj.optInt("length")
    }
}
