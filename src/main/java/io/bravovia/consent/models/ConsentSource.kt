package io.bravovia.consent.models

/**
 * Where a consent decision came from: the layer's own dialog, or the app's IAB TCF consent tool.
 */
enum class ConsentSource {
    /**
     * An IAB decision needs iabString; TcfString(ConsentData) throws without it.
     */
    CMP,
    IAB
}
