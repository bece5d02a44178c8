package io.bravovia.identifier.base

import android.content.Context
import io.bravovia.identifier.Identifier

/**
 * IdentifierManager catches any throw here and tries the next source.
 */
internal interface IdentifierSource {
    /**
     * Throws when this source has no usable identifier.
     */
    fun getIdentifier(context: Context): Identifier
}
