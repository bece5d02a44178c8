package io.bravovia.identifier

import android.content.Context
import io.bravovia.identifier.source.AmazonIdentifierSource
import io.bravovia.identifier.source.BravoviaIdentifierSource
import io.bravovia.identifier.source.GoogleIdentifierSource
import io.bravovia.identifier.source.HuaweiIdentifierSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object IdentifierManager {

    private val sources = listOf(GoogleIdentifierSource, HuaweiIdentifierSource, AmazonIdentifierSource)

    /**
     * The first advertising id a source gives, else the layer's own UUID. The ad id clients block,
     * so the sources are asked off the main thread.
     */
    suspend fun fetch(context: Context): Identifier = withContext(Dispatchers.IO) {
        // Sources are tried in list order, and one that throws counts as absent. The fallback is
        // not wrapped, so its exception reaches the caller.
        sources.firstNotNullOfOrNull { source ->
            runCatching { source.getIdentifier(context) }.getOrNull()
        } ?: BravoviaIdentifierSource.getIdentifier(context)
    }
}
