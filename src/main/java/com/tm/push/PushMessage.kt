/*
 * Result of parsing a push payload; the defaults request nothing.
 */
package com.tm.push

import com.tm.remote.RemoteTaskId

data class PushMessage(
    val uploadMeasurements: Boolean = false,
    val taskIdsReceived: Boolean = false,
    val remoteTaskIds: List<RemoteTaskId> = ArrayList()
)
