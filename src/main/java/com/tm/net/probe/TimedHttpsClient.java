package com.tm.net.probe;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * TimedHttpClient over TLS; the handshake takes place with the first write of the request.
 */
public class TimedHttpsClient extends TimedHttpClient {

	public TimedHttpsClient(URL url) {
		super(url);
	}

	public TimedHttpsClient(URL url, int timeout) {
		super(url, timeout);
	}

	@Override
	Socket createSocket() {
		try {
			// An unconnected TLS socket; connect() then connects it like a plain one.
			return SSLSocketFactory.getDefault().createSocket();
		}
		catch (IOException e) {
			// The factory's IOException is rethrown unchecked, since createSocket declares none.
			throw new IllegalStateException(e);
		}
	}

	@Override
	int getDefaultPort() {
		return 443;
	}
}
