package io.bravovia.consent

import io.bravovia.consent.convert.TcfConverter
import io.bravovia.consent.models.ConsentSource
import java.util.Base64
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TcfConverterTest {

    /**
     * This is 1 715 000 000 seconds; the converter's date is lastUpdated * 100 ms.
     */
    private val lastUpdated = 17_150_000_000L // deciseconds

    /**
     * A TCF core string with the given version and consented purposes, followed by a vendor segment.
     */
    private fun tcf(purposes: Set<Int>, version: Long = 2): String {
        val bits = StringBuilder()
        fun put(value: Long, length: Int) {
            for (i in length - 1 downTo 0) bits.append(if ((value shr i) and 1L == 1L) '1' else '0')
        }
        put(version, 6)
        put(lastUpdated - 50, 36)
        put(lastUpdated, 36)
        put(7, 12)
        // 6+36+36+12 = 90 bits so far, so zeros fill up to bit 152, where the 24 purpose bits
        // start with purpose 1.
        put(0, 152 - 90)
        (1..24).forEach { put(if (it in purposes) 1 else 0, 1) }
        put(0, 40)
        // 6+36+36+12+62+24+40 = 216 bits, which is exactly 27 bytes, so padEnd never pads here.
        val bytes = bits.chunked(8).map { it.padEnd(8, '0').toInt(2).toByte() }.toByteArray()
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) + ".YAAAAAAAAAAA"
    }

    @Test
    fun grantedWithPurposes1And9And10() {
        // Purposes 2 and 7 are extras and do not prevent granting.
        val value = tcf(setOf(1, 2, 7, 9, 10))

        val consent = TcfConverter.toConsentData(value)

        assertTrue(consent.granted)
        assertEquals(ConsentSource.IAB, consent.source)
        assertEquals(value, consent.iabString)
        assertEquals(Date(lastUpdated * 100), consent.date)
    }

    @Test
    fun notGrantedWithoutOneOfThem() {
        assertFalse(TcfConverter.toConsentData(tcf(setOf(1, 9))).granted)
        assertFalse(TcfConverter.toConsentData(tcf(setOf(9, 10))).granted)
        assertFalse(TcfConverter.toConsentData(tcf(emptySet())).granted)
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsAnotherVersion() {
        TcfConverter.toConsentData(tcf(setOf(1, 9, 10), version = 1))
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsATruncatedString() {
        // 20 Base64 characters hold 120 bits, which ends before the purpose bits at 152.
        TcfConverter.toConsentData(tcf(setOf(1, 9, 10)).substring(0, 20))
    }
}
