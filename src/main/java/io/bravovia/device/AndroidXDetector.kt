package io.bravovia.device

internal object AndroidXDetector {
    /**
     * True when the app ships AndroidX (its core library).
     */
    fun isAvailable(): Boolean = try {
        // Checked by class name, so this builds and runs without an AndroidX dependency.
        Class.forName("androidx.core.content.ContextCompat")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
