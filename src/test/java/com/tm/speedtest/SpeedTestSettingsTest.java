package com.tm.speedtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.tm.autotest.SpeedTestAutoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestSettingsTest {

    /** Settings written with toJson, as an auto test stores them, come back the same through fromJson. */
    @Test
    public void webPagesAndTheirJsFlagSurviveARoundTrip() {
        SpeedTestSettings settings = new SpeedTestSettings();
        settings.setWebPages(new String[]{"http://127.0.0.1/a", "http://127.0.0.1/b"});
        settings.setWebPagesJsEnable(true);

        SpeedTestSettings read = new SpeedTestAutoConfig(settings.toJson());

        assertArrayEquals(new String[]{"http://127.0.0.1/a", "http://127.0.0.1/b"}, read.getWebPages());
        assertTrue(read.isWebPagesJsEnable());
    }
}
