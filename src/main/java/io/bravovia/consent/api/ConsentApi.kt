/*
 * Declares the two suspending Retrofit endpoints of the consent service. One reads settings for an
 * asset key and locale as query parameters, and the other posts a ConsentRequest as the JSON body.
 */
package io.bravovia.consent.api

import io.bravovia.api.models.Response
import io.bravovia.consent.models.ConsentRequest
import io.bravovia.consent.models.ConsentSettings

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface ConsentApi {
    @GET("consent/settings")
    suspend fun fetchSettings(@Query("asset") assetKey: String,
                              @Query("locale") locale: String): Response<ConsentSettings>

    @POST("consent/update")
    suspend fun updateConsent(@Body request: ConsentRequest): Response<Any>
}
