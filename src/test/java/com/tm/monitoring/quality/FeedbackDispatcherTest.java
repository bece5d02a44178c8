package com.tm.monitoring.quality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDispatcherTest {

    /** An added quality listener gets the feedback once on the main thread, and is then removed. */
    @Test
    public void anAddedListenerGetsTheFeedbackOnce() {
        final List<QualityFeedback> received = new ArrayList<>();
        FeedbackDispatcher dispatcher = new FeedbackDispatcher();
        dispatcher.addListener(new SpeedtestRequest.QualityResultListener() {
            @Override
            public void onQualityFeedback(QualityFeedback feedback) {
                received.add(feedback);
            }

            @Override
            public void onResult(JSONObject pResult) {
            }

            @Override
            public void onError() {
            }
        });
        QualityFeedback feedback = new QualityFeedback();

        dispatcher.notifyListeners(feedback);
        dispatcher.notifyListeners(new QualityFeedback());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(feedback, received.get(0));
    }
}
