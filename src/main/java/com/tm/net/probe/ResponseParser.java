package com.tm.net.probe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the status line and header fields of a raw HTTP response.
 */
public class ResponseParser {

	private int statusCode;
	/**
	 * A parse that throws leaves the status and body of the last successful parse; before any
	 * parse they are 0 and an empty body.
	 */
	private ResponseBody body = new ResponseBody();

	/**
	 * Parses the text up to the first empty line, or all of it when there is none. A first line
	 * that is no HTTP status line throws.
	 */
	public void parse(String response) throws IOException {
		// Null parses as empty text, whose empty first line then throws.
		String head = response != null ? response : "";
		int end = head.indexOf("\r\n\r\n");
		if (end >= 0) {
			head = head.substring(0, end);
		}
		// Only CRLF ends a line; a bare LF stays inside a line.
		String[] lines = head.split("\r\n");
		statusCode = parseStatusLine(lines[0]);

		Map<String, String> headers = new HashMap<>();
		int contentLength = 0;
		for (int i = 1; i < lines.length; i++) {
			int sep = lines[i].indexOf(':');
			if (sep <= 0) {
				continue;
			}
			String name = lines[i].substring(0, sep).trim();
			String value = lines[i].substring(sep + 1).trim();
			headers.put(name, value);
			if ("Content-Length".equalsIgnoreCase(name)) {
				try {
					// "Content-Length: 1024" gives 1024. The header name matches in any case.
					contentLength = Integer.parseInt(value);
				}
				catch (NumberFormatException e) {
					// an unreadable length counts as no length
					contentLength = 0;
				}
			}
		}
		body = new ResponseBody(headers, contentLength);
	}

	// HTTP/1.1 200 OK
	private static int parseStatusLine(String line) throws IOException {
		// Splits on single spaces: "HTTP/1.1 200 OK" gives 200, while a double space leaves an
		// empty code and throws.
		String[] parts = line.trim().split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
			throw new IOException("Invalid status line");
		}
		try {
			return Integer.parseInt(parts[1]);
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid status code");
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public ResponseBody getBody() {
		return body;
	}
}
