/*
 * Reads the advertising ID and limit-ad-tracking value from the device's secure settings and wraps
 * them in an Identifier tagged AMAZON. The call throws IllegalArgumentException when either
 * setting is missing.
 */
package io.bravovia.identifier.source

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import io.bravovia.identifier.Identifier
import io.bravovia.identifier.IdentifierType
import io.bravovia.identifier.base.IdentifierSource

internal object AmazonIdentifierSource : IdentifierSource {

    private fun ContentResolver.getAdvertisingId(): String? {
        return Settings.Secure.getString(this, "advertising_id")
    }

    // Returns -1 when the setting is not present
    private fun ContentResolver.getLimitAdTracking(): Int {
        return Settings.Secure.getInt(this, "limit_ad_tracking", -1)
    }

    override fun getIdentifier(context: Context): Identifier {
        val amazonResolver = context.contentResolver

        val id = amazonResolver.getAdvertisingId()
        val limitAdTracking = amazonResolver.getLimitAdTracking()

        // A null or empty ID, or the -1 default that means the setting is absent, fails this
        // check, so the caller never gets a partial Identifier.
        require(!id.isNullOrEmpty() && limitAdTracking != -1)

        // Any non-zero setting counts as limited: 1 gives true and 0 gives false.
        return Identifier(id, limitAdTracking != 0, IdentifierType.AMAZON)
    }
}
