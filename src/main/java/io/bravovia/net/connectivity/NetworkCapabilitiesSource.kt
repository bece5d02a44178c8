/*
 * Answers the same VPN and link-type questions from NetworkCapabilities. The service, the active
 * network and its capabilities are each resolved lazily once and cached, and a null or a thrown
 * failure at any step leaves the capabilities null.
 */
package io.bravovia.net.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.bravovia.net.NetworkType
import io.bravovia.net.source.ConnectivityInfoSource

internal class NetworkCapabilitiesSource(context: Context) : ConnectivityInfoSource {

    private val connectivityManager: ConnectivityManager? by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    private val activeNetwork: Network? by lazy {
        try {
            connectivityManager?.activeNetwork
        } catch (e: Throwable) {
            null
        }
    }

    private val networkCapabilities: NetworkCapabilities? by lazy {
        try {
            activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Missing capabilities count as false, so getNetworkType then returns null.
     */
    private fun hasTransport(transport: Int) : Boolean = networkCapabilities?.hasTransport(transport)
        ?: false

    /**
     * Returns null, not false, when capabilities are unavailable.
     */
    override fun isVpn() = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    /**
     * Checks run in order and the first match wins, so a network reporting both cellular and Wi-Fi
     * transports yields CELLULAR.
     */
    override fun getNetworkType() = when {
        hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> NetworkType.BLUETOOTH
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        // Wi-Fi Aware also counts as WIFI.
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> NetworkType.WIFI
        else -> null
    }

}
