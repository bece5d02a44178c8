/*
 * Drives a speed test engine through a chain of quality steps and reports skips and user
 * cancellation to a SpeedTestCallback. Each b() call runs at most one pending step: the start
 * quality first, then the plain quality, then the maximum quality. It clears the value it used to
 * -1 so the next call moves on, and cancels the engine once none is left. The finished flag is
 * shared by a() and b() so the engine is cancelled at most once across both paths.
 */
package com.tm.speedtest;

import android.os.Handler;

import com.tm.connectivity.NetworkUtil;
import com.ixvoza.netperform.speedtest.PerformanceTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

public class QualityTypes extends PerformanceTest implements Handler.Callback {

    private SpeedTestEngine speedTest;

    private SpeedTestCallback listener;

    private boolean finished;

    private int pendingStartQuality;

    private int pendingMaxQuality;

    private int pendingQuality;

    protected QualityTypes() {
        super(null, null);
    }

    @Override
    public void a() {
        super.a();
        speedTest.stop();
        speedTest.unregister();
        if (listener != null) {
            listener.onCancelled(speedTest.getMeasureTime(), CancelCause.CANCELED_BY_USER);
        }
        // Clearing the listener stops later onSkipped calls from reaching it after cancellation.
        listener = null;
        if (d()) {
            if (!finished) {
                speedTest.cancelWithReason(SpeedTestListener.CancelReason.CANCELED_BY_USER);
            }
            finished = true;
        }
    }

    @Override
    protected void a(SpeedTestListener.SkipReason reason) {
        if (listener != null) {
            listener.onSkipped(reason);
        }
    }

    @Override
    protected void b() {
        super.b();
        // Example: start 2, quality -1 and max 5 give handleStep(2), then handleStep(5), then
        // cancel() on the third call.
        if (pendingStartQuality >= 0) {
            if (NetworkUtil.isNetworkConnected()) {
                speedTest.handleStep(pendingStartQuality);
            } else {
                a(SpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
            }
            pendingStartQuality = -1;
        } else if (pendingQuality >= 0) {
            speedTest.handleStep(pendingQuality);
            pendingQuality = -1;
        } else if (pendingMaxQuality > 0) {
            speedTest.handleStep(pendingMaxQuality);
            pendingMaxQuality = -1;
        } else {
            if (!finished) {
                speedTest.cancel();
            }
            finished = true;
        }
    }

    public enum QualityLevel {

        /**
         * Each code equals ordinal() minus one, so UNKNOWN is -1 and the rest run 0 to 5.
         */
        UNKNOWN(-1),

        LD(0),

        SD(1),

        HD(2),

        HD_2K(3),

        QHD(4),

        UHD_4K(5);

        private final int code;

        QualityLevel(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum CancelCause {

        CANCELED_BY_USER,

        CANCELED_TIMEOUT,

        CANCELED_ERROR

    }

}
