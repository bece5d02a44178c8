package io.bravovia.identifier

/**
 * One entry per source in IdentifierManager; BRAVOVIA is the fallback.
 */
internal enum class IdentifierType {
    GOOGLE,
    HUAWEI,
    AMAZON,
    BRAVOVIA
}
