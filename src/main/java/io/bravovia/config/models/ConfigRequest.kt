/*
 * Models a JSON payload of asset, client, device, network, version and user-identifier details
 * plus a list of adapter entries.
 */
package io.bravovia.config.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.identifier.IdentifierType
import io.bravovia.models.ClientInfo
import io.bravovia.models.DeviceInfo
import io.bravovia.models.DeviceNetwork
import io.bravovia.models.Extras

/**
 * No field here has a default or is nullable, so reading JSON that lacks any key fails.
 */
@JsonClass(generateAdapter = true)
internal data class ConfigRequest(
    @Json(name = "adapters")
    val adapters: List<Adapter>,
    @Json(name = "asset")
    val asset: String,
    @Json(name = "client")
    val client: ClientInfo,
    @Json(name = "device")
    val device: DeviceInfo,
    @Json(name = "network")
    val network: DeviceNetwork,
    @Json(name = "uid")
    val uid: String,
    @Json(name = "uidType")
    val uidType: IdentifierType,
    @Json(name = "version")
    val version: String
) {

    /**
     * Each entry requires id, while extras and version may be null.
     */
    @JsonClass(generateAdapter = true)
    data class Adapter(
        @Json(name = "extras")
        val extras: Extras?,
        @Json(name = "id")
        val id: String,
        @Json(name = "version")
        val version: String?
    )
}
