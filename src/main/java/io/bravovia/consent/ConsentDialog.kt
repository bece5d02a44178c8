/*
 * Shows a non-cancelable AlertDialog built from ConsentSettings, with allow and deny buttons and
 * an HTML message. A button press records ConsentData with source CMP through ConsentManager.set,
 * dismisses the dialog, then invokes the callback with that data. show and dismissDialog run
 * inside runCatching and return whether they succeeded instead of throwing. setupView reads
 * denyHidden while show inflates the layout, so setDenyHidden must come before show.
 */
package io.bravovia.consent

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSettings
import io.bravovia.consent.models.ConsentSource
import io.bravovia.core.databinding.BravoviaDialogConsentBinding
import io.bravovia.extensions.dismissSafely
import io.bravovia.extensions.showSafely

internal class ConsentDialog(
    context: Context,
    private val settings: ConsentSettings
) : ContextWrapper(context) {

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(this)
    }

    private var dialog: AlertDialog? = null
    private var callback: ((ConsentData) -> Unit)? = null
    private var denyHidden: Boolean = true

    private fun setupView(binding: BravoviaDialogConsentBinding) = binding
        .also {
            binding.allowButton.apply {
                setOnClickListener { applyChoice(true) }
                text = settings.allowText
            }

            binding.denyButton.apply {
                setOnClickListener { applyChoice(false) }

                visibility = if (settings.required || denyHidden) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                text = settings.denyText
            }

            binding.messageText.apply {
                // Makes links in the HTML message respond to taps.
                movementMethod = LinkMovementMethod()

                // API 24 and later need the flag overload; older versions only have the
                // single-argument form.
                text = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    true -> Html.fromHtml(settings.message, Html.FROM_HTML_MODE_LEGACY)
                    else -> Html.fromHtml(settings.message)
                }
            }
        }

    private fun applyChoice(consent: Boolean) {
        val data = ConsentData(granted = consent, source = ConsentSource.CMP)
        ConsentManager.set(this, data, true)

        // Dismissing before the callback means the callback already sees no dialog showing.
        dismissDialog()

        callback?.invoke(data)
    }

    fun setCallback(value: ((ConsentData) -> Unit)?) {
        callback = value
    }

    /**
     * Returns false if dismissing throws; in that case the reference is not cleared.
     */
    fun dismissDialog() = runCatching {
        dialog?.dismissSafely()
        dialog = null
    }.isSuccess

    fun setDenyHidden(value: Boolean) {
        denyHidden = value
    }

    fun isDialogShowing(): Boolean =
        dialog?.isShowing ?: false

    fun show() = runCatching {
        // If a dialog is already showing, require throws inside runCatching, so show returns false
        // instead of opening a second one.
        require(!isDialogShowing())

        @Suppress("LocalVariableName")
        val _view = BravoviaDialogConsentBinding.inflate(inflater).also {
            setupView(it)
        }

        // Back presses and outside touches cannot close it, so only the two buttons end the
        // dialog.
        val builder = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(_view.root)

        dialog = builder.showSafely()
    }.isSuccess
}
