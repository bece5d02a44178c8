/*
 * Makes random UUID strings and recognizes all-zero ones.
 */
package io.bravovia.device

import java.util.UUID

internal object UuidHelper {
    private val zeroUuidRegex = Regex("^[0]+$")

    fun randomUuid(): String = UUID.randomUUID().toString()

    fun isZeroUuid(value: String): Boolean {
        // Dashes are dropped first, so a string of only zeros and dashes, such as "0000-00",
        // counts as zero.
        val normalized = value.replace("-", "")
        return zeroUuidRegex.matches(normalized)
    }
}
