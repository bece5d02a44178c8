/*
 * Wraps the NetPerform SDK as a consent network adapter. Initialization builds a fresh
 * NetPerformContext and calls init() on the main thread. Start and stop go through the SDK's
 * static NetPerformContext calls with one shared listener, which logs lifecycle and error events.
 * Debuggable builds use the pre-production environment and other builds use the bundled
 * configuration file.
 */
package io.bravovia.adapters

import android.content.Context
import android.content.pm.ApplicationInfo

import com.ixvoza.netperform.NetPerformContext
import com.ixvoza.netperform.NetPerformStateListener

import io.bravovia.BravoviaLog
import io.bravovia.models.Extras
import io.bravovia.networks.ConsentNetworkAdapter
import io.bravovia.networks.iab.TcfConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetPerformAdapter : ConsentNetworkAdapter(
    "netperform",
    "NetPerform",
    "7.0.4.1"
) {

    companion object {
        /**
         * Configuration file name passed to NetPerformContext only in non-debuggable builds.
         */
        private const val CONFIG_FILE = "bravovia_netperform_android_2020121501_lz_sdk1_ext_v700.cfg"
    }

    override val tcfConfig: TcfConfig? = NetPerformTcfConfig

    override suspend fun onInitialize(context: Context, extras: Extras) {
        // A new NetPerformContext is built on each initialization, with the environment chosen by
        // getInstance. init() creates the SDK's handlers, so it runs on the main thread.
        withContext(Dispatchers.Main) { getInstance(context).init() }
    }

    override suspend fun onStart(context: Context) {
        NetPerformContext.start(stateListener)
    }

    override suspend fun onStop(context: Context) {
        // Stopping is skipped while isInitialized() is false, so no stop call is made before
        // onInitialize has set up the SDK.
        if (isInitialized()) {
            NetPerformContext.stop(stateListener)
        }
    }

    /**
     * The same listener instance is handed to both start and stop, so the SDK sees one listener
     * object across the pair of calls.
     */
    private val stateListener = object : NetPerformStateListener {
        override fun onStarted() {
            BravoviaLog.d("NetPerform SDK started")
        }

        override fun onStopped() {
            BravoviaLog.d("NetPerform SDK stopped")
        }

        override fun onError(error: NetPerformStateListener.Error) {
            BravoviaLog.e("NetPerform SDK notified an error: ${error.name}")
        }

        // Personalization callbacks are not used
        override fun onPersonalizedStarted() {}
        override fun onPersonalizedStopped() {}
        override fun onPersonalizationUpdated() {}
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the app's flags, which Android sets for apps
     * marked debuggable in their manifest.
     */
    private fun Context.isDebug() =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // Debuggable builds use the pre-production environment,
    // other builds use the bundled configuration file
    private fun getInstance(context: Context): NetPerformContext {
        return if (context.isDebug()) {
            NetPerformContext(context, NetPerformContext.NetPerformEnvironment.PRE_PRODUCTION)
        } else {
            NetPerformContext(context, CONFIG_FILE)
        }
    }
}
