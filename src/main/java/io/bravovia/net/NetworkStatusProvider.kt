package io.bravovia.net

import android.content.Context
import android.os.Build
import io.bravovia.net.connectivity.ActiveNetworkInfoSource
import io.bravovia.net.connectivity.NetworkCapabilitiesSource

internal object NetworkStatusProvider {

    data class ConnectivityInfo(val type: NetworkType?, val vpn: Boolean?)

    /**
     * Network capabilities from API 23 (where ConnectivityManager.getActiveNetwork starts), the
     * older NetworkInfo before.
     */
    fun connectivityInfo(context: Context): ConnectivityInfo {
        /**
         * A new source on every call, so each call reads the current active network.
         */
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilitiesSource(context)
        } else {
            ActiveNetworkInfoSource(context)
        }
        /**
         * Either field may be null where the source can't tell.
         */
        return ConnectivityInfo(source.getNetworkType(), source.isVpn())
    }
}
