/*
 * Holds parsed configuration made of optional consent data and a list of networks.
 */
package io.bravovia.config.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.api.models.Network
import io.bravovia.consent.models.ConsentData

/**
 * Omitted keys take the defaults, so consent becomes null and networks an empty list.
 */
@JsonClass(generateAdapter = true)
internal data class Config(
    @Json(name = "consent")
    val consent: ConsentData? = null,
    @Json(name = "networks")
    val networks: List<Network> = emptyList()
)
