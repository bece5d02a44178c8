/*
 * Gathers the device identifier, one entry per adapter from NetworkAdapters.all(), and client,
 * device and network details into a single ConfigRequest for the given app id.
 */
package io.bravovia.config.request

import android.content.Context
import io.bravovia.config.models.ConfigRequest
import io.bravovia.identifier.IdentifierManager
import io.bravovia.models.ClientInfo
import io.bravovia.models.DeviceInfo
import io.bravovia.models.DeviceNetwork
import io.bravovia.networks.NetworkAdapter
import io.bravovia.networks.NetworkAdapters

/**
 * A construction class to make the creation of a [ConfigRequest] easier
 */
internal object ConfigRequestBuilder {

    /**
     * Each adapter's entry carries its context-dependent extras alongside its id and version.
     */
    private suspend fun buildAdapter(context: Context, adapter: NetworkAdapter): ConfigRequest.Adapter {
        return ConfigRequest.Adapter(adapter.getExtras(context), adapter.id, adapter.version)
    }

    suspend fun buildRequest(context: Context, appId: String): ConfigRequest {
        // requireNotNull throws IllegalArgumentException when no identifier is fetched, so no
        // request is built without one.
        val identifier = requireNotNull(IdentifierManager.fetch(context))
        // Because map is inline, the suspending buildAdapter calls run one after another in list
        // order; no adapters gives an empty list.
        val adapters = NetworkAdapters.all().map { buildAdapter(context, it) }
        val clientInfo = ClientInfo.create(context)
        val deviceInfo = DeviceInfo.current()
        val deviceNetwork = DeviceNetwork.fromContext(context)

        return ConfigRequest(adapters, appId, clientInfo, deviceInfo, deviceNetwork, identifier.id, identifier.type, "1.3.2")
    }
}
