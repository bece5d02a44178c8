/*
 * Request body for the consent update call, pairing an asset key and ConsentData with a user
 * identifier.
 */
package io.bravovia.consent.models

import android.content.Context

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import io.bravovia.identifier.IdentifierManager

@JsonClass(generateAdapter = true)
data class ConsentRequest(
    @Json(name = "asset") val asset: String,
    @Json(name = "consent") val consent: ConsentData,
    @Json(name = "uid") val uid: String
) {
    companion object {
        /**
         * Suspends while IdentifierManager.fetch resolves the identifier for this context; its id
         * becomes uid.
         */
        suspend fun createRequest(context: Context, asset: String, consent: ConsentData): ConsentRequest {
            val identifier = IdentifierManager.fetch(context)

            return ConsentRequest(
                asset,
                consent,
                identifier.id
            )
        }
    }
}
