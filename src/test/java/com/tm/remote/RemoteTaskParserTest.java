package com.tm.remote;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteTaskParserTest {

    @Test
    public void keepsValidTasksOnceWithTheirMaxAge() throws Exception {
        JSONObject answer = new JSONObject("{\"status\":200,\"tasks\":[{\"id\":7,\"max_age_seconds\":120},"
                + "{\"id\":0},{\"max_age_seconds\":5},{\"id\":7,\"max_age_seconds\":9},{\"id\":8}]}");

        List<RemoteTaskId> tasks = RemoteTaskParser.parseTasks(answer, TaskSource.LANDING_ZONE);

        assertEquals(2, tasks.size());
        assertEquals(7L, tasks.get(0).getTaskId());
        assertEquals(120L, tasks.get(0).getMaxAgeSec());
        assertEquals(TaskSource.LANDING_ZONE, tasks.get(0).getSource());
        assertEquals(8L, tasks.get(1).getTaskId());
        assertEquals(30L, tasks.get(1).getMaxAgeSec());
    }
}
