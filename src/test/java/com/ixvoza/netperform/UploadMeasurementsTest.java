package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.NetPerformContext.TransmissionFailedReason;
import com.ixvoza.netperform.data.DataCollector;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.standin.LandingZone;
import com.tm.config.NetPerformConfig;
import com.tm.consent.StoredFiles;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.Monitor;
import com.tm.remote.RemoteTaskId;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

/**
 * The upload job: NetPerformContext.uploadMeasurements sends the measurement message to the
 * landing zone (the stand-in's POST /Services/StoreMessage/) and reports the answer to the app's
 * listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UploadMeasurementsTest {

    private static LandingZone landingZone;
    private static boolean startUploadAnswered;

    @BeforeClass
    public static void standIn() throws Exception {
        landingZone = LandingZone.of(SdkStandIn.server());
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        if (!startUploadAnswered) {
            // The host's start sends the opt-in message once per test JVM; its answer sets the
            // time of the last message, which the throttle below reads.
            SdkStandIn.waitFor(() -> Monitor.getProfileStats().getLastMessagePackedTs() > 0);
            startUploadAnswered = true;
        }
        // uploadMeasurements skips an upload within 15 minutes of the last message.
        Monitor.getProfileStats().setLastMessagePackedTs(0);
    }

    @Test
    public void appUploadsTheMeasurementsToTheLandingZone() throws Exception {
        int before = landingZone.messages().size();

        Recorder listener = upload();

        assertTrue(listener.success);
        List<LandingZone.Message> messages = landingZone.messages();
        assertEquals(before + 1, messages.size());
        LandingZone.Message message = messages.get(before);
        int seed = Monitor.getLastVersionCode();
        if (seed < 0 || seed > 0x1000) {
            seed = 0x1000;
        }
        assertEquals(0xE08C00 + seed, message.sessionId);
        assertFalse(message.compressed);
        assertEquals('0', message.encryption);
        assertTrue(message.tlvLength > 0);
        assertTrue(message.text().contains("permissions{"));
    }

    @Test
    public void customDataAndComponentInfoGoWithTheNextMessageOnly() throws Exception {
        // Custom data needs core.permissions flag.ext.data 1 in the config asset, the API log
        // that takes the component info flag.log.server 1.
        assertTrue("custom data collection is off",
                DataCollector.addCustomDataToNextMessage("upload.test.account", "gold"));
        NetPerformComponent.updateComponentInfo("wrapper-7.1", 71);
        String customData = "ext.upload.test.account{" + Base64.encodeToString("gold".getBytes(), Base64.NO_WRAP) + "}";

        assertTrue(upload().success);
        String text = last().text();
        assertTrue(text.contains("MPSH{v{1}"));
        assertTrue(text.contains(customData));
        assertTrue(text.contains("updateComponentInfo#v=wrapper-7.1"));

        Monitor.getProfileStats().setLastMessagePackedTs(0);
        assertTrue(upload().success);
        text = last().text();
        assertFalse(text.contains(customData));
        assertFalse(text.contains("updateComponentInfo#v=wrapper-7.1"));
    }

    @Test
    public void optInReportTravelsInItsMessage() throws Exception {
        int before = landingZone.messages().size();

        Monitor.getInstance().sendJson(EventBuilder.buildReport(EventBuilder.EnvironmentMode.INIT));

        // Answered once the client took the answer: the time of the last message is set.
        SdkStandIn.waitFor(() -> Monitor.getProfileStats().getLastMessagePackedTs() > 0);
        assertTrue(landingZone.messages().get(before).text().contains("envInit{v{1}"));
    }

    @Test
    public void uploadWithinFifteenMinutesOfTheLastMessageIsSkipped() throws Exception {
        assertTrue(upload().success);
        int before = landingZone.messages().size();

        Recorder listener = upload();

        assertFalse(listener.success);
        assertTrue(listener.waitTime > 0 && listener.waitTime <= 900000);
        assertEquals(before, landingZone.messages().size());
    }

    @Test
    public void errorAnswerReportsAServerErrorWithTheReason() throws Exception {
        int before = landingZone.messages().size();
        landingZone.refuse("landing zone full");
        Recorder listener;
        try {
            listener = upload();
        } finally {
            landingZone.accept();
        }

        assertEquals(TransmissionFailedReason.SERVER_ERROR, listener.reason);
        assertTrue(listener.details, listener.details.contains("landing zone full"));
        assertEquals(before, landingZone.messages().size());
    }

    @Test
    public void unreachableLandingZoneReportsAServerErrorWithTheReason() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NetPerformConfig config = Monitor.getConfiguration();
        String landingZoneUrl = config.getLz01();
        config.put("core.lz.01", "http://127.0.0.1:" + closedPort);
        Recorder listener;
        try {
            listener = upload();
        } finally {
            config.put("core.lz.01", landingZoneUrl);
        }

        assertEquals(TransmissionFailedReason.SERVER_ERROR, listener.reason);
        assertTrue(listener.details, listener.details.contains("Connection refused"));
    }

    @Test
    public void tasksInTheAnswerReachTheRemoteTaskStore() throws Exception {
        long taskId = 770011;
        landingZone.handOutTask(taskId, 3600);
        try {
            assertTrue(upload().success);
        } finally {
            landingZone.takeBackTask(taskId);
        }

        SdkStandIn.waitFor(() -> storedTask(taskId) != null);
        assertEquals(3600, storedTask(taskId).getMaxAgeSec());
    }

    private static RemoteTaskId storedTask(long taskId) {
        for (RemoteTaskId task : Monitor.getMeasurementStore().loadRemoteTaskIds()) {
            if (task.getTaskId() == taskId) {
                return task;
            }
        }
        return null;
    }

    private static LandingZone.Message last() {
        List<LandingZone.Message> messages = landingZone.messages();
        return messages.get(messages.size() - 1);
    }

    static Recorder upload() throws Exception {
        Recorder listener = new Recorder();
        NetPerformContext.uploadMeasurements(listener);
        SdkStandIn.waitFor(() -> listener.done);
        return listener;
    }

    /** The records in the monitor's metadata file, which its IO threads write; the file is left as is. */
    static String stored() {
        byte[] stored = StoredFiles.readFromContext(Monitor.getContext(), "ro_metadata.dat");
        HashMap<String, ByteArrayOutputStream> entries = stored == null || stored.length == 0 ? null : StoredFiles.decodeEntries(stored);
        return entries == null ? "" : entries.toString();
    }

    /** The app's transmission listener: records what it was told. */
    static final class Recorder implements NetPerformContext.MessageTransmissionListener {
        volatile boolean done;
        volatile boolean success;
        volatile TransmissionFailedReason reason;
        volatile String details;
        volatile long waitTime = -1;

        @Override
        public void onTransmissionSkipped(long waitTime) {
            this.waitTime = waitTime;
            done = true;
        }

        @Override
        public void onTransmissionFailed(TransmissionFailedReason reason, String details) {
            this.reason = reason;
            this.details = details;
            done = true;
        }

        @Override
        public void onTransmissionSuccess() {
            success = true;
            done = true;
        }
    }
}
