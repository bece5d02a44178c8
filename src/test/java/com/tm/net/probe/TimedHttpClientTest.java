package com.tm.net.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The HTTP client of the connection setup test and the HTTP test, against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TimedHttpClientTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        // the client takes its times from the running SDK
        SdkStandIn.waitFor(() -> ExampleApplication.started);
    }

    /** Accepts one connection and answers with the header and the first body byte, then after a pause the rest. */
    private static ServerSocket serve(byte[] header, byte[] body) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                if (header != null) {
                    out.write(header);
                    out.write(body, 0, 1);
                    out.flush();
                    Thread.sleep(300);
                    out.write(body, 1, body.length - 1);
                    out.flush();
                }
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void bodyIsReadInFullWhenItComesInParts() throws Exception {
        byte[] header = "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket server = serve(header, "0123456789".getBytes(StandardCharsets.US_ASCII))) {
            TimedHttpClient client = new TimedHttpClient(new URL("http://127.0.0.1:" + server.getLocalPort() + "/"), 2000);
            client.connect();
            client.execute();
            client.readBody();
            client.close();
            assertEquals(header.length + 10, client.getResult().getBytes());
        }
    }

    @Test(timeout = 10000)
    public void silentServerEndsTheReadAfterTheTimeout() throws Exception {
        try (ServerSocket server = serve(null, null)) {
            TimedHttpClient client = new TimedHttpClient(new URL("http://127.0.0.1:" + server.getLocalPort() + "/"), 500);
            client.connect();
            try {
                client.execute();
                fail("no answer, no headers");
            } catch (SocketTimeoutException expected) {
            } finally {
                client.close();
            }
        }
    }
}
