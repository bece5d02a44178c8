package com.ixvoza.example;

import android.os.Looper;

import com.ixvoza.standin.StandInServer;

import org.robolectric.Shadows;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The stand-in back end on the port that the config asset names (127.0.0.1:38471), started once
 * per test JVM before the example host creates the SDK.
 */
public final class SdkStandIn {

    public static final int PORT = 38471;
    private static StandInServer server;

    private SdkStandIn() {
    }

    public static synchronized StandInServer server() throws IOException {
        // One server per JVM: the port is fixed, so a second start would clash.
        if (server == null) {
            server = StandInServer.start(PORT);
        }
        return server;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs posts queued on the main looper, where Robolectric delivers callbacks.
            // The sleep gives background threads time.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
