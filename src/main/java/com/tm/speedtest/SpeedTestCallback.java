/*
 * Receives skip reasons and user cancellations; onCancelled is passed the engine's measure time
 * first.
 */
package com.tm.speedtest;

import com.ixvoza.netperform.speedtest.SpeedTestListener;

public interface SpeedTestCallback {

    void onSkipped(SpeedTestListener.SkipReason reason);

    void onCancelled(long startId, QualityTypes.CancelCause cause);

}
