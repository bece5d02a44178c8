package io.bravovia.adapters

import android.content.Context
import com.ixvoza.example.SdkStandIn
import com.ixvoza.netperform.NetPerformContext
import com.ixvoza.netperform.StateEvents
import io.bravovia.StandIn
import io.bravovia.identifier.IdentifierManager
import io.bravovia.networks.ConsentNetworkAdapter
import io.bravovia.networks.NetworkAdapters
import io.bravovia.networks.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The netperform network: the adapter creates the SDK from its config asset, pointed at the SDK's
 * stand-in, and starts and stops it by consent.
 */
@RunWith(RobolectricTestRunner::class)
class NetPerformAdapterTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandIn.server

    /**
     * Each step below uses a later date, since a back-end consent older than the stored one is not
     * applied.
     */
    private fun consent(date: String, granted: Boolean) =
        """{"date":"$date","granted":$granted,"iabString":null,"source":"CMP"}"""

    private fun applyConfig() {
        val job = NetworkManager.start(context, "app-netperform")
        SdkStandIn.waitFor { job.isCompleted }
        // A cancelled job means the config was not applied, as with an unknown asset.
        assertFalse(job.isCancelled)
    }

    /**
     * Leaves the shared SDK started for the other test classes, and the adapter uninitialized, so
     * that their consent does not start or stop the SDK.
     */
    @After
    fun putBack() {
        // The field is declared on ConsentNetworkAdapter, and getDeclaredField finds only fields
        // declared on that class.
        ConsentNetworkAdapter::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .set(NetworkAdapters.all().single { it.id == "netperform" }, false)
        val events = StateEvents()
        NetPerformContext.start(events)
        // Waiting for onStarted keeps the next test class from starting while the SDK is still
        // coming up.
        SdkStandIn.waitFor { events.has("onStarted") }
    }

    @Test
    fun consentStartsAndStopsTheSdk() {
        SdkStandIn.server()
        server.putNetworks("app-netperform", """[{"id":"netperform"}]""")
        // Consent is stored per uid, so it must be the uid the layer sends with its config
        // request.
        val uid = runBlocking { IdentifierManager.fetch(context).id }

        server.putConsent(uid, consent("2024-05-01T10:00:00.000Z", true))
        applyConfig()
        SdkStandIn.waitFor { NetPerformContext.isDataCollectionActive() }

        server.putConsent(uid, consent("2024-06-01T10:00:00.000Z", false))
        applyConfig()
        SdkStandIn.waitFor { !NetPerformContext.isDataCollectionActive() }
        // Withdrawn consent also clears the opt-in, not just data collection.
        assertFalse(NetPerformContext.isOptedIn())

        server.putConsent(uid, consent("2024-07-01T10:00:00.000Z", true))
        applyConfig()
        SdkStandIn.waitFor { NetPerformContext.isDataCollectionActive() }
    }
}
