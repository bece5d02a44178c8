package io.bravovia.networks

import android.content.Context
import io.bravovia.StandIn
import io.bravovia.adapters.TutelaAdapter
import io.bravovia.adapters.UmlautAdapter
import io.bravovia.consent.ConsentManager
import io.bravovia.identifier.IdentifierManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandIn.server
    /**
     * get() looks the adapter up on every read, so it is the instance the layer holds.
     */
    private val tutela get() = NetworkAdapters.all().filterIsInstance<TutelaAdapter>().single()
    private val umlaut get() = NetworkAdapters.all().filterIsInstance<UmlautAdapter>().single()

    private fun consent(date: String, granted: Boolean) =
        """{"date":"$date","granted":$granted,"iabString":null,"source":"CMP"}"""

    @Test
    fun configStartsTheAdaptersThatConsentAllowsAndStopsThemWhenItIsWithdrawn() = runBlocking {
        server.putNetworks("app-config", """[{"id":"tutela","extras":{"key":"k1","interval":30}}]""")
        val uid = IdentifierManager.fetch(context).id
        server.putConsent(uid, consent("2024-05-01T10:00:00.000Z", true))

        NetworkManager.start(context, "app-config").join()

        assertEquals("k1", tutela.extras?.get("key"))
        // The JSON number 30 comes back as the Double 30.0.
        assertEquals(30.0, tutela.extras?.get("interval"))
        assertTrue(tutela.running)
        // umlaut has no entry in the networks array, so it is never started.
        assertFalse(umlaut.running)
        assertTrue(ConsentManager.get(context)!!.granted)

        // The later date lets this denial replace the stored grant.
        server.putConsent(uid, consent("2024-06-01T10:00:00.000Z", false))
        NetworkManager.start(context, "app-config").join()

        assertFalse(tutela.running)
        assertFalse(ConsentManager.get(context)!!.granted)
    }

    @Test
    fun storedConsentNewerThanTheBackEndsIsSubmitted() = runBlocking {
        server.putNetworks("app-submit", "[]")
        val uid = IdentifierManager.fetch(context).id
        server.putConsent(uid, consent("2024-05-01T10:00:00.000Z", false))
        NetworkManager.start(context, "app-submit").join()

        // The back end now holds an older consent, so the stored newer one wins and is sent back.
        server.putConsent(uid, consent("2024-04-01T10:00:00.000Z", true))
        NetworkManager.start(context, "app-submit").join()

        assertTrue(server.consent(uid).contains("\"granted\":false"))
        // The submitted consent keeps its own date.
        assertTrue(server.consent(uid).contains("2024-05-01"))
    }

    @Test
    fun unknownAssetAppliesNothing() = runBlocking {
        val job = NetworkManager.start(context, "no-such-asset")
        job.join()

        // An unknown asset cancels the job instead of completing it, and stores no consent.
        assertTrue(job.isCancelled)
        assertNull(ConsentManager.get(context))
    }
}
