package io.bravovia.consent.iab.models

import android.util.Base64
import io.bravovia.consent.models.ConsentData
import java.util.Date

/**
 * An IAB TCF v2 consent string. Only its core segment (up to the first '.') is read: base64url
 * without padding over a bit field, most significant bit first. Throws IllegalArgumentException
 * when the string is not a version 2 core string.
 */
internal class TcfString(val iabString: String) {

    /**
     * Throws IllegalArgumentException when the decision has no iabString.
     */
    constructor(consent: ConsentData) : this(requireNotNull(consent.iabString))

    /**
     * The core segment has no '=' padding. Every bit index below counts from the top bit of the
     * first byte.
     */
    private val bits: ByteArray = Base64.decode(
        iabString.substringBefore('.'),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )

    /**
     * The core string keeps it in deciseconds since the epoch.
     */
    val lastUpdated: Date

    init {
        require(read(VERSION_OFFSET, 6) == 2L)
        // Deciseconds times 100 gives milliseconds, e.g. 16000000000 becomes 1600000000000.
        lastUpdated = Date(read(LAST_UPDATED_OFFSET, 36) * 100)
        // The purposes field is the last one read, so this also checks the string is long enough.
        read(PURPOSES_CONSENT_OFFSET, 24)
    }

    /**
     * True when the user consented to every one of the purposes.
     */
    fun isPurposesAccepted(vararg purposes: TcfPurpose): Boolean =
        purposes.all { bit(PURPOSES_CONSENT_OFFSET + it.id - 1) }

    /**
     * Bit 9 is byte 1 shifted right by 6, so bits count from the most significant end.
     */
    private fun bit(index: Int): Boolean =
        (bits[index / 8].toInt() shr (7 - index % 8)) and 1 == 1

    private fun read(offset: Int, length: Int): Long {
        // Reading past the decoded bytes throws IllegalArgumentException, not an index error; init
        // relies on this for short strings.
        require(offset + length <= bits.size * 8)
        var value = 0L
        for (index in offset until offset + length) {
            // Shifts before adding each bit, so the first bit read ends up most significant. 36
            // bits fit a Long.
            value = (value shl 1) or (if (bit(index)) 1L else 0L)
        }
        return value
    }

    private companion object {
        // Core string: Version 6, Created 36, LastUpdated 36, CmpId 12, CmpVersion 12,
        // ConsentScreen 6, ConsentLanguage 12, VendorListVersion 12, TcfPolicyVersion 6,
        // IsServiceSpecific 1, UseNonStandardTexts 1, SpecialFeatureOptIns 12, PurposesConsent 24
        const val VERSION_OFFSET = 0
        /**
         * 42 = 6 + 36, after Version and Created.
         */
        const val LAST_UPDATED_OFFSET = 42
        /**
         * 152 = 6+36+36+12+12+6+12+12+6+1+1+12, the widths listed above.
         */
        const val PURPOSES_CONSENT_OFFSET = 152
    }
}
