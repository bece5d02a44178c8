/*
 * Sends one hand-built HTTP/1.1 request over a plain socket and posts the raw response text to the
 * handler. Subclasses choose the method, path, port and handler message code, and may extend
 * buildRequest with headers. run appends the final line break and performs the exchange. The
 * response, which is empty if nothing was read, is posted when run ends.
 */
package com.tm.netperf.task;

import android.os.Handler;

import com.tm.consent.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Base task for raw socket tasks.
 */
abstract class RawSocketTask extends CancellableTask {
    private boolean running = true;

    private final Handler handler;
    private final String host;

    RawSocketTask(Handler handler, String host) {
        this.handler = handler;
        this.host = host;
    }

    @Override
    public void cancel() {
        // Only checked before a connection starts, so it cannot stop an exchange in progress.
        // Cancelling before run still posts an empty response.
        this.running = false;
    }

    @Override
    public void run() {
        // The closing CRLF is appended here, after whatever buildRequest returns, including any
        // body a subclass added.
        final String request = buildRequest()
                .append("\r\n")
                .toString();

        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

        // Both the success path and an IOException clear running, so the loop runs at most once.
        while (running) {
            final Socket socket = new Socket();
            InputStream in = null;
            OutputStream out = null;
            try {
                // 2000 ms is both the connect timeout and the read timeout, so a silent server
                // ends the read with an exception.
                socket.setSoTimeout(2000);
                socket.connect(new InetSocketAddress(host, getPort()), 2000);
                socket.setReceiveBufferSize(8192);
                socket.setKeepAlive(false);

                in = socket.getInputStream();
                out = socket.getOutputStream();

                // Encoded with the platform default charset.
                out.write(request.getBytes());
                out.flush();

                byte[] buffer = new byte[1024];
                int bytes = in.read(buffer);
                // Reads until the server closes the stream, which the Connection: close header
                // asks for. On a read timeout, the bytes already buffered are kept and posted.
                while (bytes > 0) {
                    responseBuffer.write(buffer, 0, bytes);
                    bytes = in.read(buffer);
                }
                this.running = false;
                break;

            } catch (IOException e) {
                this.running = false;
            } finally {
                DataCodec.closeQuietly(in);
                DataCodec.closeQuietly(out);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        final String response = responseBuffer.toString();
        DataCodec.closeQuietly(responseBuffer);

        handler.obtainMessage(getMessageWhat(), response).sendToTarget();
    }

    StringBuilder buildRequest() {
        return new StringBuilder()
                .append(getMethod())
                .append(" ")
                .append(getPath())
                .append(" HTTP/1.1")
                .append("\r\n")
                .append("Host: ")
                .append(host)
                .append(":")
                .append(getPort())
                .append("\r\n")
                .append("Connection: close")
                .append("\r\n")
                .append("Accept: */*")
                .append("\r\n");
    }

    abstract int getPort();

    abstract String getPath();

    abstract String getMethod();

    abstract int getMessageWhat();
}
