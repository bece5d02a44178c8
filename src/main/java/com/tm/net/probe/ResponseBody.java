package com.tm.net.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Header fields and announced length of an HTTP response body; an empty body has no headers and
 * length 0.
 */
public class ResponseBody {

	private final Map<String, String> headers;
	private final int contentLength;

	public ResponseBody() {
		// A new map each time, so empty bodies never share one.
		this(new HashMap<String, String>(), 0);
	}

	ResponseBody(Map<String, String> headers, int contentLength) {
		// Held as given, not copied. getHeaders returns this map, and names keep the case they
		// came in.
		this.headers = headers;
		this.contentLength = contentLength;
	}

	/**
	 * Header values by name as received; a repeated header keeps its last value.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * @return the Content-Length of the response, 0 when it has none.
	 */
	public int getContentLength() {
		return contentLength;
	}
}
