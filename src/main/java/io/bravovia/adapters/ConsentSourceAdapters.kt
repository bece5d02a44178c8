/*
 * Supplies a Moshi JSON adapter for the ConsentSource enum.
 */
package io.bravovia.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapters.EnumJsonAdapter
import io.bravovia.consent.models.ConsentSource

internal object ConsentSourceAdapters {

    /**
     * Unknown names decode to null rather than throwing, and nullSafe passes JSON null through
     * both ways.
     */
    fun createConsentSourceAdapter(): JsonAdapter<ConsentSource> = EnumJsonAdapter
        .create(ConsentSource::class.java)
        .withUnknownFallback(null)
        .nullSafe()
}
