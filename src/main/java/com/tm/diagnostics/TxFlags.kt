package com.tm.diagnostics

/**
 * Message number and transmission attempt counter, packed together into a single int.
 */
data class TxFlags(var messageNumber: Int = 0, var txAttempted: Int = 0) {

    /**
     * Assumes txAttempted fits in 8 bits; messageNumber sits above it, so 3 and 2 pack to 0x302 =
     * 770.
     */
    fun pack(): Int {
        return (messageNumber shl 8) or txAttempted
    }

    /**
     * @return the current txAttempted value and increment it.
     */
    fun nextTxAttempt(): Int {
        // Stops counting at 255 so the value never spills into the message number bits.
        return txAttempted.also { if (it < 0xFF) txAttempted += 1 }
    }

    companion object {
        @JvmStatic
        fun unpack(int: Int) = TxFlags().apply {
            txAttempted = int and 0xFF
            // Only 16 bits of message number are read back, so larger values packed are lost.
            messageNumber = (int shr 8) and 0xFFFF
        }
    }
}
