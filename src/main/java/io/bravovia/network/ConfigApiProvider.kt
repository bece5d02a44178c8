/*
 * Supplies a ConfigApi built from the shared ApiClient on each invocation.
 */
package io.bravovia.network

internal object ConfigApiProvider : () -> ConfigApi {

    override fun invoke(): ConfigApi {
        return ApiClient.create(ConfigApi::class)
    }
}
