/*
 * Runs the consent flow. start launches a coroutine on the main dispatcher that loads settings on
 * the IO dispatcher, checks that the allow, deny and message texts are non-empty, and replaces any
 * existing dialog with a new ConsentDialog. The stored callback and deny flag are copied into each
 * dialog when it is built, so setCallback and setDenyHidden should be called before start. An
 * exception inside the coroutine goes to CoroutineErrorHandler, which invokes the callback with
 * null.
 */
package io.bravovia.consent

import android.content.Context
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSettings
import io.bravovia.extensions.requireNoneEmpty
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConsentController(
    val context: Context
) {
    private var dialog: ConsentDialog? = null
    private var callback: ((ConsentData?) -> Unit)? = null
    private var job: Job? = null
    private var denyHidden: Boolean = true

    /**
     * Created on first use; the main dispatcher lets showDialog touch views after the IO load
     * returns.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

    /**
     * Registered under the standard CoroutineExceptionHandler key, so an uncaught exception in the
     * launched coroutine, such as a failed load or check, makes the callback receive null.
     */
    private class CoroutineErrorHandler(
        key: CoroutineContext.Key<*>,
        val controller: ConsentController
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            controller.notifyCallback()
        }
    }

    /**
     * The previous dialog is dismissed first, and the following let discards it, so at most one
     * dialog is referenced here.
     */
    private fun showDialog(settings: ConsentSettings) = dialog
        .also { it?.dismissDialog() }
        .let { ConsentDialog(context, settings) }
        .also {
            it.setCallback(callback)
            it.setDenyHidden(denyHidden)
            it.show()
        }
        .let { dialog = it }

    private fun notifyCallback() = callback?.invoke(null)

    internal suspend fun loadAndShow() {
        withContext(Dispatchers.IO) {
            SettingsLoader.load(context)
        }.let { settings ->
            requireNoneEmpty(settings.allowText, settings.denyText, settings.message)
            settings
        }.let { settings ->
            showDialog(settings)
        }
    }

    fun setCallback(value: ((ConsentData?) -> Unit)?) {
        callback = value
    }

    fun setDenyHidden(value: Boolean) {
        denyHidden = value
    }

    /**
     * A load still running or a dialog still on screen counts as busy, and start then returns
     * without launching anything.
     */
    private fun isBusy(): Boolean =
        job?.isActive ?: false || isDialogShowing()

    private fun isDialogShowing(): Boolean =
        dialog?.isDialogShowing() ?: false

    fun start() {
        if (isBusy())
            return

        // The job is kept so isBusy can see an active load.
        CoroutineErrorHandler(CoroutineExceptionHandler, this).also {
            job = scope.launch(it) { loadAndShow() }
        }
    }
}
