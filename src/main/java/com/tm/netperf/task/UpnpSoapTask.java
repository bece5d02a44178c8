/*
 * Asks the gateway's UPnP service for its common WAN link properties by POSTing a SOAP envelope to
 * port 49000, and posts the raw reply to the handler as message 99. The request line and base
 * headers come from RawSocketTask; this class adds the length, content type, SOAPAction header and
 * body.
 */
package com.tm.netperf.task;

import android.os.Handler;

/**
 * Task to query the gateway's UPnP WAN link properties via SOAP.
 */
public class UpnpSoapTask extends RawSocketTask {

    public UpnpSoapTask(Handler handler, String gatewayHost) {
        super(handler, gatewayHost);
    }

    @Override
    StringBuilder buildRequest() {
        final StringBuilder request = super.buildRequest();
        final String body = buildSoapBody("GetCommonLinkProperties", "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1");
        // Content-Length is the body's character count, which equals its byte count because the
        // body is ASCII; it includes the body's trailing CRLF.
        return request
                .append("Content-Length: ")
                .append(body.length()).append("\r\n")
                .append("Content-Type: text/xml; charset=\"utf-8\"").append("\r\n")
                .append("SOAPAction: ").append("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1").append("#").append("GetCommonLinkProperties").append("\r\n")
                .append("\r\n")
                .append(body);
    }

    /**
     * Builds an envelope holding one empty action element in the given namespace, for example
     * <u:GetCommonLinkProperties xmlns:u="..."/>.
     */
    private String buildSoapBody(String action, String soapUrn) {
        return new StringBuilder(250)
                .append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                .append("<s:Body>")
                .append("<u:").append(action).append(" xmlns:u=\"").append(soapUrn).append("\"/>")
                .append("</s:Body>")
                .append("</s:Envelope>")
                .append("\r\n")
                .toString();
    }

    @Override
    int getPort() {
        return 49000;
    }

    @Override
    String getPath() {
        return "/igdupnp/control/WANCommonIFC1";
    }

    @Override
    String getMethod() {
        return "POST";
    }

    @Override
    int getMessageWhat() {
        return 99;
    }

}
