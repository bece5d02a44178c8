package io.bravovia.identifier

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient as GoogleClient
import com.huawei.hms.ads.identifier.AdvertisingIdClient as HuaweiClient
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdentifierManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun noAdIds() {
        // The ad id stubs keep a static answer, so it is reset to unavailable after each test.
        GoogleClient.setAdvertisingIdInfo(null)
        HuaweiClient.setAdvertisingIdInfo(null)
    }

    @Test
    fun fallsBackToItsOwnUuidAndKeepsIt() = runBlocking {
        val first = IdentifierManager.fetch(context)

        assertEquals(IdentifierType.BRAVOVIA, first.type)
        // The round trip through UUID.fromString shows the id is a canonical UUID string.
        assertEquals(first.id, UUID.fromString(first.id).toString())
        assertFalse(first.limitAdTracking)
        // A second fetch must give the same id, the one kept in preferences.
        assertEquals(first, IdentifierManager.fetch(context))
        assertEquals(first.id, context.getSharedPreferences("io.bravovia", Context.MODE_PRIVATE).getString("uuid", null))
    }

    @Test
    fun skipsAnAllZeroAdId() = runBlocking {
        // The all-zero Google id counts as absent, so the Huawei id is used, with its
        // limit-ad-tracking flag.
        GoogleClient.setAdvertisingIdInfo(GoogleClient.Info("00000000-0000-0000-0000-000000000000", false))
        HuaweiClient.setAdvertisingIdInfo(HuaweiClient.Info("6f1c2e0a-8d3b-4a57-9c1e-2b7d5f4a9e31", true))

        assertEquals(
            Identifier("6f1c2e0a-8d3b-4a57-9c1e-2b7d5f4a9e31", true, IdentifierType.HUAWEI),
            IdentifierManager.fetch(context)
        )
    }
}
