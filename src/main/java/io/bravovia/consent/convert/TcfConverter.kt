/*
 * Turns a TCF consent string into ConsentData tagged with the IAB source, carrying its update time
 * and raw string.
 */
package io.bravovia.consent.convert

import io.bravovia.consent.iab.models.TcfPurpose
import io.bravovia.consent.iab.models.TcfString
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSource

internal object TcfConverter {
    /**
     * These purposes are passed to isPurposesAccepted, and its result becomes the granted flag.
     */
    private val purposes = arrayOf(
        TcfPurpose.STORE_INFORMATION,
        TcfPurpose.MARKET_RESEARCH,
        TcfPurpose.DEVELOP_AND_IMPROVE_PRODUCTS
    )

    fun toConsentData(consent: TcfString): ConsentData {
        return ConsentData(
            consent.lastUpdated,
            consent.isPurposesAccepted(*purposes),
            consent.iabString,
            ConsentSource.IAB
        )
    }

    /**
     * Parsing happens in the TcfString constructor, and any exception it throws reaches the
     * caller.
     */
    fun toConsentData(value: String): ConsentData {
        return toConsentData(TcfString(value))
    }
}
