package com.ixvoza.netperform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.tm.push.PushMessage;
import com.tm.push.PushMessageParser;
import com.tm.remote.RemoteTaskId;
import com.tm.remote.TaskSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The format of the "netperform" value of a push message: a JSON object with an optional "os"
 * (must name android), "upload_measurements" (1 asks for an upload) and "tasks" (remote task ids
 * with their max age); anything else is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class PushMessageRulesTest {

    private final PushMessageParser parser = new PushMessageParser();

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    private static void assertNothing(PushMessage message) {
        assertFalse(message.getUploadMeasurements());
        assertFalse(message.getTaskIdsReceived());
        assertTrue(message.getRemoteTaskIds().isEmpty());
    }

    @Test
    public void emptyOrMalformedMessagesTriggerNothing() {
        assertNothing(parser.parse(null));
        assertNothing(parser.parse(""));
        assertNothing(parser.parse("upload_measurements=1"));
        assertNothing(parser.parse("[{\"upload_measurements\":1}]"));
    }

    @Test
    public void unknownKeysAreIgnored() {
        assertNothing(parser.parse("{\"upload\":1,\"task_ids\":[5],\"alert\":\"hi\"}"));
        PushMessage message = parser.parse("{\"upload_measurements\":1,\"alert\":\"hi\"}");
        assertTrue(message.getUploadMeasurements());
        assertFalse(message.getTaskIdsReceived());
    }

    @Test
    public void messagesForAnotherOsAreRefused() {
        assertNothing(parser.parse("{\"os\":\"ios\",\"upload_measurements\":1,\"tasks\":[{\"id\":5}]}"));
        assertNothing(parser.parse("{\"os\":\"\",\"upload_measurements\":1}"));
        assertTrue(parser.parse("{\"os\":\"android\",\"upload_measurements\":1}").getUploadMeasurements());
        assertTrue(parser.parse("{\"os\":\"ios,android\",\"upload_measurements\":1}").getUploadMeasurements());
        assertTrue(parser.parse("{\"upload_measurements\":1}").getUploadMeasurements());
    }

    @Test
    public void onlyTheValueOneAsksForAnUpload() {
        assertTrue(parser.parse("{\"upload_measurements\":1}").getUploadMeasurements());
        assertFalse(parser.parse("{\"upload_measurements\":0}").getUploadMeasurements());
        assertFalse(parser.parse("{\"upload_measurements\":2}").getUploadMeasurements());
        assertFalse(parser.parse("{\"upload_measurements\":true}").getUploadMeasurements());
        assertFalse(parser.parse("{\"upload_measurements\":\"yes\"}").getUploadMeasurements());
    }

    @Test
    public void taskIdsAreTakenOncePerIdAndInvalidOnesSkipped() {
        PushMessage message = parser.parse("{\"tasks\":[{\"id\":7,\"max_age_seconds\":600},{\"id\":0},"
                + "{\"max_age_seconds\":5},{\"id\":-3},\"x\",{\"id\":8},{\"id\":7,\"max_age_seconds\":1}]}");

        assertTrue(message.getTaskIdsReceived());
        List<RemoteTaskId> ids = message.getRemoteTaskIds();
        assertEquals(2, ids.size());
        assertEquals(7L, ids.get(0).getTaskId());
        assertEquals(600L, ids.get(0).getMaxAgeSec());
        assertEquals(8L, ids.get(1).getTaskId());
        assertEquals(30L, ids.get(1).getMaxAgeSec());
        assertEquals(TaskSource.PUSH, ids.get(1).getSource());
    }

    @Test
    public void aTasksKeyWithoutValidIdsStillCountsAsReceived() {
        PushMessage message = parser.parse("{\"tasks\":[]}");
        assertTrue(message.getTaskIdsReceived());
        assertTrue(message.getRemoteTaskIds().isEmpty());

        assertTrue(parser.parse("{\"tasks\":\"7\"}").getTaskIdsReceived());
        assertTrue(parser.parse("{\"tasks\":\"7\"}").getRemoteTaskIds().isEmpty());
    }
}
