package io.bravovia.consent

import android.content.Context
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSource
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Offsets are counted from now, as the one-day limit on future dates is.
     */
    private val now = System.currentTimeMillis()

    private fun consent(offsetHours: Long, granted: Boolean) =
        ConsentData(Date(now + TimeUnit.HOURS.toMillis(offsetHours)), granted, null, ConsentSource.CMP)

    @Test
    fun keepsNoConsentDatedMoreThanADayAhead() = runBlocking {
        // 25 hours ahead is past that day, so nothing is kept.
        ConsentManager.set(context, consent(25, true), false).join()

        assertNull(ConsentManager.get(context))
    }

    @Test
    fun anOlderConsentDoesNotReplaceANewerOne() = runBlocking {
        val newer = consent(-1, true)
        ConsentManager.set(context, newer, false).join()
        // The joins run in order, so the older consent arrives second and must be ignored.
        ConsentManager.set(context, consent(-2, false), false).join()

        assertEquals(newer, ConsentManager.get(context))
    }
}
