package io.bravovia.identifier

/**
 * A device identifier, whether the user limits ad tracking with it, and where it came from.
 */
internal data class Identifier(
    val id: String,
    val limitAdTracking: Boolean,
    val type: IdentifierType
)
