package com.tm.net.probe;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.LineBreaks;
import com.tm.speedtest.result.SpeedtestResult;
import com.tm.speedtest.result.TimingLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TimedHttpClient (can be used as test driver)
 */
public class TimedHttpClient {

	private static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	private URL url;
	private byte[] requestBytes;
	private String dateHeader;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private byte[] buffer;
	private ResponseBody body;
	private int bytesRead;
	private int headerEnd;
	private int expectedLength;
	private byte[] remoteAddress = new byte[0];
	private int addressCount, connectedIndex;
	private int statusCode;
	private HttpHeaderCollector headerCollector = new HttpHeaderCollector();
	public final SpeedtestResult timing = new SpeedtestResult();
	final TimingLog timingLog = new TimingLog();
	private int timeoutMs;

	public TimedHttpClient(URL url) {
		// Default connect and read timeout is 30000 ms.
		this(url, 30000);
	}

	/**
	 * Constructor.
	 */
	public TimedHttpClient(URL url, int timeout) {
		this.url = url;
		timeoutMs = timeout;
		// two days in the past
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(gmtZone);
			// If-Modified-Since is set two days (2 × 86400000 ms) before the current time; if
			// formatting fails the header is omitted.
			dateHeader = format.format(new Date(SystemStats.getCurrentTimeMillis() - (86400000L * 2)));
		}
		catch (Exception e) {
			// Drop out, this should never happen
		}
		requestBytes = buildRequest(url, dateHeader);
		// Headers must fit in this 8192-byte buffer; reads fill it without growing it.
		buffer = new byte[8192];
		body = new ResponseBody();
	}

	/**
	 * Sets up the connection to the specified host.
	 */
	public void connect() throws IOException {
		String host = this.url.getHost();
		int port = this.url.getPort();
		if (port <= 0) {
			port = getDefaultPort();
		}
		timing.setServerName(host);
		timing.setPort(port);
		long timeSt = SystemStats.getCurrentTimeMillis();

		timingLog.setRequestStart(timeSt);
		InetAddress[] addresses = InetAddress.getAllByName(host);
		long timeEn = SystemStats.getCurrentTimeMillis();

		timingLog.setSetupStart(timeSt);
		// dns lookup
		timingLog.setDnsStart(timeSt);
		timingLog.setDnsEnd(timeEn);

		// Each resolved address is tried in order; failures are skipped until the last one, whose
		// exception is rethrown.
		this.addressCount = addresses.length;
		Socket s = null;
		// try to connect
		for (int i = 0; i < this.addressCount; i++) {
			s = createSocket();
			InetAddress endpoint = addresses[i];
			try {
				timeSt = SystemStats.getCurrentTimeMillis();
				s.connect(new InetSocketAddress(endpoint, port), timeoutMs);
				timeEn = SystemStats.getCurrentTimeMillis();
				// connected
				this.onConnected(s);
				// store index
				this.connectedIndex = i;
				byte[] adr = endpoint.getAddress();
				this.remoteAddress = adr != null ? adr : new byte[0];
				break;
			}
			catch (IOException ex) {
				// ignore the first x-1 exceptions
				if (i != (this.addressCount - 1)) {
					continue;
				}
				// x-th exception
				throw ex;
			}
		}
		// connection failed if socket is null
		if (s == null) {
			throw new IOException("Can't establish connection");
		}
		this.socket = s;
		this.socket.setSoTimeout(timeoutMs);
		this.socket.setReceiveBufferSize(8192);
		this.socket.setKeepAlive(false);
		this.input = this.socket.getInputStream();
		this.output = this.socket.getOutputStream();
		// Connect times are those of the successful attempt only.
		timingLog.setConnectStart(timeSt); // syn
		timingLog.setConnectEnd(timeEn);
		timingLog.setSetupEnd(SystemStats.getCurrentTimeMillis());
	}

	Socket createSocket() {
		return new Socket();
	}

	/**
	 * Subclasses override this with createSocket and onConnected to use another transport or port.
	 */
	int getDefaultPort() {
		return 80;
	}

	void onConnected(Socket socket) {
		// for subclasses
	}

	/**
	 * Executes the HTTP request.
	 */
	public void execute() throws IOException {
		// write a requests
		sendRequest();
		// read headers
		readHeaders();
		// handle data (body might be empty)
		parseStatus();
		// cdn headers
		this.headerCollector.collectFromResponse(this.url, this);
	}

	/**
	 * Send HTTP request to remote host
	 */
	private void sendRequest() throws IOException {
		timingLog.setSendStart(SystemStats.getCurrentTimeMillis());
		this.output.write(requestBytes);
		this.output.flush();
		timingLog.setSendEnd(SystemStats.getCurrentTimeMillis());
	}

	/**
	 * Read headers until empty line.
	 */
	private int readHeaders() throws IOException {
		timingLog.setHeaderReadStart(SystemStats.getCurrentTimeMillis());
		InputStream in = this.input;
		byte[] buf = this.buffer;
		int bufOfs = 0, bufLeft = buf.length;
		// Reads accumulate at increasing offsets until a blank line is found or the stream ends.
		int bytes = readTimed(in, buf, bufOfs, bufLeft, this);
		int headerPos = -1;
		while (bytes > 0) {
			bytesRead += bytes;
			// The search restarts from offset 0 each time so a CRLFCRLF split across two reads is
			// still found.
			headerPos = indexOf(buf, 0, bytesRead, LineBreaks.CRLF_CRLF);
			if (headerPos >= 0) {
				break;
			}
			bufOfs += bytes;
			bufLeft -= bytes;
			bytes = readTimed(in, buf, bufOfs, bufLeft, this);
		}
		// try find single CRLF line feed
		if (headerPos < 0) {
			headerPos = indexOf(buf, 0, bytesRead, LineBreaks.CRLF);
			if (headerPos < 0) {
				throw new IOException("Invalid response headers");
			}
		}
		this.headerEnd = headerPos;
		expectedLength = headerPos + LineBreaks.CRLF_CRLF.length;
		timingLog.setHeaderReadEnd(SystemStats.getCurrentTimeMillis());
		return headerPos;
	}

	/**
	 * Read the status and define body handler
	 */
	private void parseStatus() throws IOException {
		timingLog.setStatusParseStart(SystemStats.getCurrentTimeMillis());
		ResponseParser statusReader = new ResponseParser();
		// The whole buffer, including unused trailing bytes, is decoded with the platform charset.
		statusReader.parse(new String(buffer));
		this.statusCode = statusReader.getStatusCode();
		this.body = statusReader.getBody();
		timingLog.setStatusParseEnd(SystemStats.getCurrentTimeMillis());
	}

	/**
	 * Read response body until content length is fulfilled
	 */
	public void readBody() throws IOException {
		timingLog.setBodyReadStart(SystemStats.getCurrentTimeMillis());
		// expectedLength is cumulative, so calling readBody twice adds the content length again.
		expectedLength += body.getContentLength();
		// the final length is not always determined at this point
		while (bytesRead < expectedLength) {
			// Body bytes overwrite the buffer from offset 0; only the count is kept.
			int bytes = readTimed(input, buffer, 0, buffer.length, this);
			if (bytes <= 0)
				break;
			bytesRead += bytes;
		}
		timingLog.setBodyReadEnd(SystemStats.getCurrentTimeMillis());
	}

	/**
	 * Close connection to remote endpoint
	 */
	public void close() {
		timingLog.setClosed(SystemStats.getCurrentTimeMillis());
		DataCodec.closeQuietly(input);
		DataCodec.closeQuietly(output);
		if (this.socket != null) {
			try {
				this.socket.close();
			}
			catch (IOException ignored) {
				// ignore
			}
			finally {
				this.socket = null;
			}
		}
	}

	/**
	 * Get test result or error data
	 */
	public SpeedtestResult getResult() {
		return buildResult(0, "");
	}

	/**
	 * Get result with error code
	 */
	public SpeedtestResult buildResult(int errorCode, String errorDescription) {
		if (errorDescription == null){
			errorDescription = "";
		}
		timing.setContentLength(body.getContentLength());
		timing.setStatusCode(statusCode);
		timing.setHeaderLength(headerEnd);
		timing.setBytes(bytesRead);
		timing.setErrorCode(errorCode);
		timing.setErrorMessage(errorDescription);
		timing.setAddressCount(addressCount);
		timing.setConnectedIndex(connectedIndex);
		timing.setServerAddress(remoteAddress);
		timing.setBody(body);
		timing.setHeaderCollector(headerCollector);
		timing.setTimingLog(timingLog);
		return timing;
	}

	/**
	 * Reads from the input stream and logs the read times.
	 */
	private int readTimed(InputStream s, byte[] b, int off, int len, TimedHttpClient ctx) throws IOException {
		timingLog.setReadStart(com.tm.connectivity.SystemStats.getCurrentTimeMillis());
		int bytesRead = s.read(b, off, len);
		timingLog.setReadEnd(com.tm.connectivity.SystemStats.getCurrentTimeMillis());
		return bytesRead;
	}

	/**
	 * Finds the first index of a pattern
	 *
	 * @param b data
	 * @param start starting index
	 * @param stop ending index
	 * @param pattern pattern to find index for
	 * @return index of the match or -1
	 */
	private static int indexOf(byte[] b, int start, int stop, byte[] pattern) {
		if (start < 0 || start > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if (stop < 0 || stop > b.length) {
			throw new IndexOutOfBoundsException();
		}
		// Positions are tried while i < stop - pattern.length, so a match ending exactly at stop
		// is not found.
		int search = stop - pattern.length;
		int match = -1;
		for (int i = start, j = 0; i < search && match < 0; i++) {
			match = i;
			for (j = 0; j < pattern.length; j++) {
				if (pattern[j] != b[i + j]) {
					match = -1;
					break;
				}
			}
		}
		return match;
	}

	private static byte[] buildRequest(URL url, String ifModSince) {
		String host = url.getHost();
		String path = url.getPath();
		// RFC1945 | RFC2616 plus http 1.1 with gzip
		// GET /index.html HTTP/1.1\r\n
		// Host:en.wikipedia.org\r\n
		// If-Modified-Since:Fri, 25 Jul 2014 03:19:52 GMT\r\n
		// Accept:*/*\r\n
		// \r\n
		StringBuilder b = new StringBuilder();
		// GET xyz HTTP/1.1CRLF
		b.append("GET ").append(path.length() > 0 ? path : "/").append(" HTTP/1.1").append("\r\n");
		// Accept-Encoding:x,cLF,Connection:x,cLF
		b.append("Accept-Encoding").append(":").append("gzip,deflate").append("\r\n");
		b.append("Connection").append(":").append("close").append("\r\n");
		// Accept:*/*CRLF
		b.append("Accept").append(":").append("*/*").append("\r\n");
		// Host:en.wikipedia.orgCRLF
		b.append("Host").append(":").append(host).append("\r\n");
		// If:?CRLF
		if (ifModSince != null) {
			b.append("If-Modified-Since").append(":").append(ifModSince).append("\r\n");
		}
		b.append("\r\n");
		// Encoded with the platform default charset.
		return b.toString().getBytes();
	}

	/**
	 * Return http body.
	 */
	public ResponseBody getBody() {
		return body;
	}

	/**
	 * Return status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

}
