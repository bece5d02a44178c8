/*
 * Declares a suspending POST to config, relative to the base URL, that returns a wrapped Config.
 */
package io.bravovia.network

import io.bravovia.api.models.Response
import io.bravovia.config.models.Config
import io.bravovia.config.models.ConfigRequest
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ConfigApi {
    @POST("config")
    suspend fun fetchConfig(@Body request: ConfigRequest): Response<Config>
}
