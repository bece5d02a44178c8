/*
 * Guesses whether the app runs on an emulator by testing Build fields against known values,
 * returning true at the first match.
 */
package io.bravovia.device

import android.os.Build

internal object EmulatorDetector {
    /**
     * Best-effort emulator detection based on common Build fingerprints.
     */
    fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
            return true
        }
        val model = Build.MODEL
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            return true
        }
        if (Build.BOARD == "QC_Reference_Phone") {
            return true
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return true
        }
        if (Build.HOST.startsWith("Build")) {
            return true
        }
        // Both brand and device must start with "generic"; either one alone passes through.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            return true
        }
        // Reached only when every earlier check has failed.
        return Build.PRODUCT == "google_sdk"
    }
}
