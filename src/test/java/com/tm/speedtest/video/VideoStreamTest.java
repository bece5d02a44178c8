package com.tm.speedtest.video;

import static org.junit.Assert.assertEquals;

import com.tm.speedtest.QualityTypes.QualityLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {

    /** A stream listed without an itag has no known format, so its quality level is unknown. */
    @Test
    public void aStreamWithoutItagHasAnUnknownQualityLevel() {
        VideoStream stream = VideoStream.fromQueryString("quality=hd720&type=video%2Fmp4&url=http%3A%2F%2F127.0.0.1%2Fv", "v");

        assertEquals(QualityLevel.UNKNOWN, stream.getQualityLevel());
    }
}
