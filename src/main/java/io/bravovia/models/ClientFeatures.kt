/*
 * Holds the client capability flags that are sent as JSON: whether AndroidX is detected and which
 * location permissions are held.
 */
package io.bravovia.models

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.device.AndroidXDetector
import io.bravovia.managers.PermissionChecker

@JsonClass(generateAdapter = true)
internal data class ClientFeatures(
    @Json(name = "androidx") val androidx: Boolean,
    @Json(name = "backgroundLocation") val backgroundLocation: Boolean,
    @Json(name = "coarseLocation") val coarseLocation: Boolean,
    @Json(name = "gpsLocation") val gpsLocation: Boolean
) {
    companion object Factory {

        /**
         * Values are taken once, at call time, and the immutable result does not follow later
         * permission changes.
         */
        fun create(context: Context): ClientFeatures {
            val permissionChecker = PermissionChecker(context)
            // Arguments are positional and must keep the constructor order. All four are Boolean,
            // so a swap would still compile.
            return ClientFeatures(
                AndroidXDetector.isAvailable(),
                permissionChecker.hasBackgroundLocation(),
                permissionChecker.hasCoarseLocation(),
                permissionChecker.hasGpsLocation()
            )
        }

    }
}
