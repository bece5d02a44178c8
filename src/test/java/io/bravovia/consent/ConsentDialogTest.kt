package io.bravovia.consent

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import io.bravovia.StandIn
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSource
import io.bravovia.core.R
import io.bravovia.identifier.IdentifierManager
import io.bravovia.networks.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentDialogTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = StandIn.server

    private var answered = false
    private var answer: ConsentData? = null

    private fun showDialog(asset: String) {
        // The asset needs a networks entry, or config answers "unknown asset".
        server.putNetworks(asset, "[]")
        // The config job is joined so that the controller starts after the layer is set up.
        runBlocking { NetworkManager.start(activity, asset).join() }
        ConsentController(activity).apply {
            // answered turns true even when no dialog is shown, and the null-answer tests wait on
            // it.
            setCallback { answered = true; answer = it }
            start()
        }
    }

    @Test
    fun showsTheServerTextsAndAllowRecordsAndSubmitsGrantedConsent() {
        server.putConsentSettings("app-dialog", "Allow", "Deny", "<b>We</b> measure the network", false)
        showDialog("app-dialog")
        StandIn.waitFor { ShadowDialog.getLatestDialog() != null }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun view(id: Int) = dialog.findViewById<TextView>(id)!!
        // The message is HTML: the <b> tags are rendered, not shown as text.
        assertEquals("We measure the network", view(R.id.message_text).text.toString())
        assertEquals("Deny", view(R.id.deny_button).text.toString())
        val allow = view(R.id.allow_button)
        assertEquals("Allow", allow.text.toString())

        allow.performClick()

        assertTrue(answer!!.granted)
        assertEquals(ConsentSource.CMP, answer!!.source)
        assertFalse(dialog.isShowing)
        assertEquals(answer, ConsentManager.get(activity))
        val uid = runBlocking { IdentifierManager.fetch(activity).id }
        // The submit is asynchronous, so the test waits until the back end holds the consent.
        StandIn.waitFor { server.consent(uid) != null }
        assertTrue(server.consent(uid).contains("\"granted\":true"))
    }

    @Test
    fun twoShowConsentCallsInARowShowOneDialog() {
        server.putConsentSettings("app-twice", "Allow", "Deny", "Message", false)
        server.putNetworks("app-twice", "[]")
        runBlocking { NetworkManager.start(activity, "app-twice").join() }

        NetworkManager.showConsent(activity)
        NetworkManager.showConsent(activity)
        StandIn.waitFor { ShadowDialog.getLatestDialog() != null }
        // time for a second load to come back, had it started
        Thread.sleep(500)
        // Idling after the sleep runs whatever a second load would have posted.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun emptyTextsShowNoDialog() {
        // An empty allow text alone is enough for no dialog and a null answer.
        server.putConsentSettings("app-empty", "", "Deny", "Message", false)
        showDialog("app-empty")
        StandIn.waitFor { answered }

        assertNull(answer)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun missingSettingsShowNoDialog() {
        // No settings were put for this asset, so consent/settings answers success false.
        showDialog("app-without-settings")
        StandIn.waitFor { answered }

        assertNull(answer)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
