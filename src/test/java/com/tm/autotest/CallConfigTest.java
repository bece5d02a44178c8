package com.tm.autotest;

import static org.junit.Assert.assertArrayEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallConfigTest {

    /** The configured numbers to call are read, and read again from the stored config. */
    @Test
    public void mtNumbersAreReadAndSurviveARoundTrip() throws Exception {
        CallConfig config = new CallConfig();
        config.readJson(new JSONObject("{\"core.call.mt.num\":[\"0301\",\"0302\"]}"));
        assertArrayEquals(new String[] {"0301", "0302"}, config.getMtNumbers());

        CallConfig copy = new CallConfig();
        copy.readJson(new JSONObject(config.toJson().toString()));
        assertArrayEquals(new String[] {"0301", "0302"}, copy.getMtNumbers());
    }
}
