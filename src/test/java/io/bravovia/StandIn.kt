package io.bravovia

import android.os.Looper
import com.ixvoza.standin.StandInServer
import io.bravovia.network.ApiClient
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in back end, started once per test class loader, with the layer pointed at it before
 * its first request.
 */
internal object StandIn {
    val server: StandInServer by lazy {
        // Setting baseUrl inside also means no caller gets the server before ApiClient points at
        // it.
        StandInServer.start().also { ApiClient.baseUrl = it.url() }
    }

    /**
     * Runs the main looper until [done] holds; fails after five seconds.
     */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs the posted work the condition waits on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
