package io.bravovia.networks

import android.content.Context
import io.bravovia.BravoviaLog
import io.bravovia.consent.models.ConsentData
import io.bravovia.models.Extras
import io.bravovia.networks.iab.TcfConfig

/**
 * An adapter whose partner SDK runs while consent is granted and the config has initialized it.
 */
abstract class ConsentNetworkAdapter(
    override val id: String,
    val name: String,
    override val version: String
) : NetworkAdapter {

    open val tcfConfig: TcfConfig? = null

    @Volatile
    private var initialized = false

    @Volatile
    private var started = false

    fun isInitialized(): Boolean = initialized

    abstract suspend fun onInitialize(context: Context, extras: Extras)

    abstract suspend fun onStart(context: Context)

    abstract suspend fun onStop(context: Context)

    override suspend fun initialize(context: Context, extras: Extras) {
        onInitialize(context, extras)
        // Set only once onInitialize returns; if it throws, update never starts the SDK.
        initialized = true
        BravoviaLog.d("$name initialized")
    }

    /**
     * Starts the SDK when consent is granted, stops it when it is not; a call that changes nothing
     * is ignored.
     */
    override suspend fun update(context: Context, consent: ConsentData?) {
        // Null consent counts as not granted. An adapter that is not initialized is never started.
        val run = initialized && consent?.granted == true
        if (run == started) {
            return
        }
        if (run) {
            onStart(context)
        } else {
            onStop(context)
        }
        // Set after the callback, so a throwing onStart or onStop leaves the state as it was and
        // the next update tries again.
        started = run
        BravoviaLog.d("$name ${if (run) "started" else "stopped"}")
    }
}
