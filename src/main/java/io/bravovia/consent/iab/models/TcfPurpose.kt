package io.bravovia.consent.iab.models

/**
 * IAB TCF v2 purposes, by their number in the policy.
 */
internal enum class TcfPurpose(val id: Int) {
    /**
     * The id is 1-based: TcfString reads bit PURPOSES_CONSENT_OFFSET + id - 1.
     */
    STORE_INFORMATION(1),
    MARKET_RESEARCH(9),
    DEVELOP_AND_IMPROVE_PRODUCTS(10)
}
