package io.bravovia.networks

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.bravovia.BravoviaLog
import io.bravovia.config.request.ConfigRequestBuilder
import io.bravovia.consent.ConsentController
import io.bravovia.consent.ConsentManager
import io.bravovia.consent.convert.TcfConverter
import io.bravovia.network.ConfigApiProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The layer's entry: an app calls [start] once it runs.
 */
object NetworkManager {

    /**
     * The app's asset key as [start] got it; every request of the layer carries it.
     */
    @Volatile
    internal var assetKey: String? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        BravoviaLog.e("Config not applied: $e")
    })

    /**
     * Fetches the config of [assetKey], initializes the adapter of each network it names with the
     * network's extras, then starts or stops the adapters by consent: the back end's when it is
     * newer than the stored one, else the stored one, which then goes to the back end.
     */
    @JvmStatic
    fun start(context: Context, assetKey: String): Job {
        this.assetKey = assetKey
        val appContext = context.applicationContext
        return scope.launch {
            val response = ConfigApiProvider().fetchConfig(ConfigRequestBuilder.buildRequest(appContext, assetKey))
            require(response.success) { "No config: ${response.error}" }
            val config = requireNotNull(response.result)
            ConsentManager.remote = config.consent
            config.networks.forEach { network ->
                NetworkAdapters.all().find { it.id == network.id }?.initialize(appContext, network.extras)
            }
            (config.consent ?: ConsentManager.get(appContext))?.let {
                ConsentManager.set(appContext, it, true).join()
            }
        }
    }

    /**
     * The controller of the last [showConsent] call, kept for its activity so that its busy check
     * sees the dialog it already shows, until that activity is destroyed.
     */
    private var consentController: ConsentController? = null

    /**
     * Shows the consent dialog with the back end's texts; the choice is stored and sent.
     */
    @JvmStatic
    fun showConsent(activity: Activity) =
        (consentController?.takeIf { it.context === activity }
            ?: ConsentController(activity).also { clearOnDestroy(activity) })
            .also { consentController = it }
            .start()

    private fun clearOnDestroy(activity: Activity) {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(a: Activity) {
                if (a !== activity) return
                if (consentController?.context === activity) consentController = null
                activity.application.unregisterActivityLifecycleCallbacks(this)
            }
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
        })
    }

    /**
     * Takes the consent of the app's own IAB TCF v2 consent tool: granted only with purposes 1, 9
     * and 10.
     */
    @JvmStatic
    fun setTcfString(context: Context, tcfString: String): Job =
        ConsentManager.set(context.applicationContext, TcfConverter.toConsentData(tcfString), true)
}
