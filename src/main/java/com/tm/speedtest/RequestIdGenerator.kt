package com.tm.speedtest

import com.tm.consent.DataCodec
import java.security.SecureRandom

class RequestIdGenerator {

    companion object {
        // Four random bytes in hex, followed by the given value divided by 1000 in hex
        @JvmStatic
        fun createRequestId(s: Long): String {
            val sr = SecureRandom()
            val rnd = ByteArray(4)
            sr.nextBytes(rnd)
            // Dividing by 1000 turns milliseconds into seconds; for example 1700000000000 gives
            // 6553f100 after the eight hex random characters.
            return DataCodec.bytesToHex(rnd) + (java.lang.Long.toHexString(s / 1000))
        }
    }

}
