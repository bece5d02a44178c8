/*
 * Holds the connection type and VPN flag reported for the device; both are nullable, so JSON
 * without them still reads.
 */
package io.bravovia.models

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.net.NetworkStatusProvider
import io.bravovia.net.NetworkType

@JsonClass(generateAdapter = true)
data class DeviceNetwork(@param:Json(name = "type") val type: NetworkType?,
                         @param:Json(name = "vpn") val vpn: Boolean?) {

    companion object {
        fun fromContext(context: Context): DeviceNetwork {
            // Takes one snapshot from NetworkStatusProvider and copies both values from it.
            val info = NetworkStatusProvider.connectivityInfo(context)
            return DeviceNetwork(type = info.type, vpn = info.vpn)
        }
    }

}
