/*
 * Fetches /iad_status.stm from the gateway on port 80 with a GET request and posts the raw
 * response to the handler as message 98. Request building and socket handling come from
 * RawSocketTask.
 */
package com.tm.netperf.task;

import android.os.Handler;

/**
 * Task to fetch the gateway's IAD status page.
 */
public class IadStatusTask extends RawSocketTask {


    public IadStatusTask(Handler handler, String gatewayHost) {
        super(handler, gatewayHost);
    }

    @Override
    StringBuilder buildRequest() {
        // Adds a Content-Type header after the base headers; run appends the blank line that ends
        // them.
        return super.buildRequest()
                .append("Content-Type: text/html")
                .append("\r\n");
    }

    @Override
    int getPort() {
        return 80;
    }

    @Override
    String getPath() {
        return "/iad_status.stm";
    }

    @Override
    String getMethod() {
        return "GET";
    }

    @Override
    int getMessageWhat() {
        return 98;
    }
}
