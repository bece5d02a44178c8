/*
 * Reports whether the device's active network is a VPN and what kind of link it uses, read from
 * the deprecated NetworkInfo API. The lookup runs once per instance on first use and is then
 * cached, so later network changes are not seen by the same instance.
 */
package io.bravovia.net.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import io.bravovia.net.NetworkType
import io.bravovia.net.source.ConnectivityInfoSource

@Suppress("DEPRECATION")
internal class ActiveNetworkInfoSource(context: Context) : ConnectivityInfoSource {

    private val connectivityManager: ConnectivityManager? by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * Any Throwable from the lookup becomes null, which makes both methods below return null.
     */
    private val networkInfo: NetworkInfo? by lazy {
        try {
            connectivityManager?.activeNetworkInfo
        } catch (e: Throwable) {
            null
        }
    }

    override fun isVpn() = networkInfo?.let {
        it.type == ConnectivityManager.TYPE_VPN
    }

    override fun getNetworkType(): NetworkType? {
        // Types not listed, such as TYPE_VPN itself, map to null.
        return when (networkInfo?.type) {
            ConnectivityManager.TYPE_BLUETOOTH -> NetworkType.BLUETOOTH
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI,
            ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL -> NetworkType.CELLULAR
            ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
            ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            else -> null
        }
    }

}
