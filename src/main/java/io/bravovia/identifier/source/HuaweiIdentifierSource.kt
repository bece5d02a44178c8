/*
 * Fetches the Huawei Mobile Services advertising ID info and turns it into an Identifier tagged
 * HUAWEI.
 */
package io.bravovia.identifier.source

import android.content.Context
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import io.bravovia.device.UuidHelper
import io.bravovia.identifier.Identifier
import io.bravovia.identifier.IdentifierType
import io.bravovia.identifier.base.IdentifierSource

internal object HuaweiIdentifierSource : IdentifierSource {

    override fun getIdentifier(context: Context): Identifier {
        val info = requireNotNull(AdvertisingIdClient.getAdvertisingIdInfo(context))
        val id = info.id
        // Null or empty IDs, and any ID that UuidHelper.isZeroUuid flags, make require throw
        // IllegalArgumentException.
        require(!id.isNullOrEmpty() && !UuidHelper.isZeroUuid(id))
        return Identifier(id, info.isLimitAdTrackingEnabled, IdentifierType.HUAWEI)
    }

}
