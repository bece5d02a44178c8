/*
 * Function object: each invoke asks ApiClient.create for a ConsentApi.
 */
package io.bravovia.consent.api

import io.bravovia.network.ApiClient

internal object ConsentApiFactory : () -> ConsentApi {
    override fun invoke(): ConsentApi = ApiClient.create(ConsentApi::class)
}
