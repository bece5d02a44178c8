package io.bravovia.networks

import android.content.Context
import io.bravovia.consent.models.ConsentData
import io.bravovia.models.Extras

/**
 * Starts and stops one partner SDK. Its id is the network id of the config.
 */
interface NetworkAdapter {
    /**
     * NetworkManager matches this against the config's network ids; with two adapters sharing one
     * id, only the first is initialized.
     */
    val id: String

    val version: String

    /**
     * What the adapter tells the config request about itself; nothing by default.
     */
    suspend fun getExtras(context: Context): Extras? = null

    suspend fun initialize(context: Context, extras: Extras)

    suspend fun update(context: Context, consent: ConsentData?)
}
