/*
 * Supplies a fallback identifier: a random UUID kept in the app's private shared preferences under
 * "uuid", so later calls read the stored value instead of making a new one.
 */
package io.bravovia.identifier.source

import android.content.Context
import io.bravovia.device.UuidHelper
import io.bravovia.extensions.getOrPutString
import io.bravovia.identifier.Identifier
import io.bravovia.identifier.IdentifierType
import io.bravovia.identifier.base.IdentifierSource

internal object BravoviaIdentifierSource : IdentifierSource {

    private const val PREFERENCES_NAME = "io.bravovia"

    override fun getIdentifier(context: Context): Identifier {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val uuid = preferences.getOrPutString("uuid") {
            UuidHelper.randomUuid()
        }
        // The second argument is always false here, where the other sources pass their
        // limit-ad-tracking state.
        return Identifier(uuid, false, IdentifierType.BRAVOVIA)
    }

}
