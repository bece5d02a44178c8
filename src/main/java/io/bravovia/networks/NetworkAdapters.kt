package io.bravovia.networks

import io.bravovia.BravoviaLog

internal object NetworkAdapters {

    /**
     * One instance of each adapter class of [Network] that the app ships; the others are left out.
     */
    private val adapters: List<NetworkAdapter> by lazy {
        // Built once on first use, so every caller shares these instances.
        Network.values().mapNotNull { network ->
            try {
                // Needs a public no-argument constructor. A missing class is skipped silently;
                // other reflective failures are logged.
                Class.forName(network.className).getDeclaredConstructor().newInstance() as NetworkAdapter
            } catch (e: ClassNotFoundException) {
                null
            } catch (e: ReflectiveOperationException) {
                BravoviaLog.e("Adapter ${network.className} can't be made: $e")
                null
            }
        }
    }

    fun all(): List<NetworkAdapter> = adapters
}
