package io.bravovia.net.source

import io.bravovia.net.NetworkType

/**
 * The active network as one Android API reports it; null where it can't tell.
 */
internal interface ConnectivityInfoSource {
    /**
     * NetworkStatusProvider picks the implementation by API level on each call.
     */
    fun isVpn(): Boolean?

    fun getNetworkType(): NetworkType?
}
