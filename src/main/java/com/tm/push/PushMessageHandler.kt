/*
 * Receives push payloads from a Bundle or a string map, reads the "netperform" entry, parses it
 * with PushMessageParser and acts on it only while data collection is active. In that case it may
 * start a measurement upload, whose outcome TransmissionListener only logs, and pass the received
 * remote task ids to Monitor. Any exception raised while parsing or handling is logged through
 * Monitor.logError and not rethrown.
 */
package com.tm.push

import android.os.Bundle
import com.tm.consent.Logger
import com.tm.monitoring.Monitor
import com.ixvoza.netperform.NetPerformContext

class PushMessageHandler {

    private val parser = PushMessageParser()

    private val listener = TransmissionListener()

    fun handleBundle(bundle: Bundle) {
        try {
            val pushMsgString = bundle.getString("netperform")
            // A missing key gives null, which the parser turns into an all-default PushMessage, so
            // nothing is triggered.
            val message = parser.parse(pushMsgString)
            handleMessage(message)
        } catch (e: Exception) {
            Monitor.logError(e)
        }
    }

    fun handleMap(map: Map<String, String>) {
        try {
            val pushMsgString = map.get("netperform")
            val message = parser.parse(pushMsgString)
            handleMessage(message)
        } catch (e: Exception) {
            Monitor.logError(e)
        }
    }

    private fun handleMessage(message: PushMessage) {
        with(message) {
            // While collection is inactive, both requests are dropped rather than deferred.
            if (NetPerformContext.isDataCollectionActive()) {
                if (uploadMeasurements) {
                    NetPerformContext.uploadMeasurements(listener)
                }

                if (taskIdsReceived) {
                    Monitor.getInstance().onReports(remoteTaskIds)
                }
            }
        }
    }

    companion object {
        private const val TAG = "PushMessageHandler"
    }

    internal class TransmissionListener : NetPerformContext.MessageTransmissionListener {
        override fun onTransmissionSuccess() {
            Logger.logInfo(TAG, "onTransmissionSuccess")
        }

        override fun onTransmissionSkipped(remainingIdleTimeMs: Long) {
            Logger.logInfo(TAG, "onTransmissionSkipped::remainingIdleTime::" + remainingIdleTimeMs)
        }

        override fun onTransmissionFailed(reason: NetPerformContext.TransmissionFailedReason, details: String) {
            Logger.logInfo(TAG, "onTransmissionFailed::" + reason + "::" + details)
        }
    }
}
