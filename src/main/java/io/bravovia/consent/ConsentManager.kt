package io.bravovia.consent

import android.content.Context
import io.bravovia.BravoviaLog
import io.bravovia.consent.api.ConsentApiFactory
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentRequest
import io.bravovia.consent.util.shouldSet
import io.bravovia.consent.util.shouldSubmit
import io.bravovia.extensions.MOSHI
import io.bravovia.networks.NetworkAdapters
import io.bravovia.networks.NetworkManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the consent in private preferences and hands it to the network adapters and to the back
 * end.
 */
internal object ConsentManager {

    private const val PREFERENCES_NAME = "io.bravovia"
    private const val KEY_CONSENT = "consent"

    private val adapter by lazy { MOSHI.adapter(ConsentData::class.java) }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. The handler logs failures,
     * including the checks in submit.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        BravoviaLog.e("Consent not handed on: $e")
    })

    /**
     * The consent the back end holds, as the last config or the last submission told; null when
     * unknown.
     */
    @Volatile
    var remote: ConsentData? = null

    private fun Context.preferences() = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The stored consent, null when there is none.
     */
    fun get(context: Context): ConsentData? =
        context.preferences().getString(KEY_CONSENT, null)?.let { adapter.fromJson(it) }

    /**
     * Stores [data] when it should replace the stored consent. Then the stored consent goes to the
     * adapters and, when [submit] is set, to the back end if it should replace the one there.
     */
    fun set(context: Context, data: ConsentData, submit: Boolean): Job {
        val stored = get(context)
        val consent = if (data.shouldSet(stored)) {
            // apply() writes to disk later, but the next get already reads the new value from
            // memory.
            context.preferences().edit().putString(KEY_CONSENT, adapter.toJson(data)).apply()
            data
        } else {
            stored
        }
        return scope.launch {
            // When data was not taken and nothing was stored, the consent is null and the adapters
            // still receive that null.
            NetworkAdapters.all().forEach { it.update(context, consent) }
            val known = remote
            // With no known remote consent, any stored consent is submitted.
            if (submit && consent != null && (known == null || consent.shouldSubmit(known))) {
                submit(context, consent)
            }
        }
    }

    private suspend fun submit(context: Context, consent: ConsentData) {
        // Throws when the layer has not been started. The scope's handler logs the failure.
        val asset = requireNotNull(NetworkManager.assetKey)
        val response = ConsentApiFactory().updateConsent(ConsentRequest.createRequest(context, asset, consent))
        require(response.success) { "Consent not taken: ${response.error}" }
        // Set only after a successful response, so a failed submission is compared and sent again
        // on the next set.
        remote = consent
    }
}
