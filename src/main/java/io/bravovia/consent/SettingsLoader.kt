package io.bravovia.consent

import android.content.Context
import io.bravovia.consent.api.ConsentApiFactory
import io.bravovia.consent.models.ConsentSettings
import io.bravovia.networks.NetworkManager
import java.util.Locale

internal object SettingsLoader {

    /**
     * The dialog texts for the started asset in the device's locale. Throws when the layer has not
     * been started or the back end has none.
     */
    suspend fun load(context: Context): ConsentSettings {
        val asset = requireNotNull(NetworkManager.assetKey)
        // The locale is sent as a BCP 47 language tag, e.g. en-US.
        val response = ConsentApiFactory().fetchSettings(asset, Locale.getDefault().toLanguageTag())
        require(response.success) { "No consent settings: ${response.error}" }
        // A successful response without a result still throws.
        return requireNotNull(response.result)
    }
}
