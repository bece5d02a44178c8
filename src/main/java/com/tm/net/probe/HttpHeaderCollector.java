/*
 * Gathers three things for one request: the resolved IP of the URL's host, the last value of each
 * listed CDN or proxy header found in the response, and the host names of the DNS servers in use.
 * The two collect methods feed the same state, one from a URLConnection and one from a
 * TimedHttpClient. toResult then turns that state into JSON under "rmIp", "dnsIps" and "hfields".
 * Header values overwrite earlier ones by name. DNS names are appended on every collect call, so
 * calling twice repeats them.
 */
package com.tm.net.probe;

import com.tm.consent.DnsInfo;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects CDN related response headers and the DNS servers in use.
 */
public class HttpHeaderCollector{

	/**
	 * Header names are looked up exactly as written here, in the maps each collect method
	 * receives.
	 */
	private static final List<String> cdnHeaderNames = new ArrayList<String>();
	static{
		cdnHeaderNames.add("X-NP-ST-Peer");
		//x-cdn headers (only partly, there are more but not relevant)
		cdnHeaderNames.add("X-CDN-Pop");
		cdnHeaderNames.add("X-CDN-Pop-IP");
		cdnHeaderNames.add("X-CF1");
		//cloudfront
		cdnHeaderNames.add("x-amz-cf-pop");
		cdnHeaderNames.add("x-amz-cf-id");
		//general web server (just in case)
		cdnHeaderNames.add("Server");
		//reverse proxy
		cdnHeaderNames.add("Via");
	}

	private String resolvedIp;
	private Map<String, String> headers = new HashMap<String, String>();
	private List<String> dnsHostNames = new ArrayList<String>();

	public JsonBuilder toResult(){
		final JsonBuilder result = new JsonBuilder();
		final JsonBuilder headers = new JsonBuilder();
		for (Map.Entry<String, String> h : this.headers.entrySet()) {
			headers.putString(h.getKey(), h.getValue());
		}
		// This is null before any collect call, and "" when resolveIpAddress caught a lookup
		// failure.
		result.putString("rmIp", resolvedIp);
		// Each DNS host name becomes its own object of the form {"ip": name}.
		result.putMapped("dnsIps", dnsHostNames, h->buildIpResult(h));
		result.putObject("hfields", headers);
		return result;
	}

	private static JsonBuilder buildIpResult(String h){
		final JsonBuilder result = new JsonBuilder();
		result.putString("ip", h);
		return result;
	}

	public void collectFromConnection(URL u, URLConnection c) {
		// With no connection nothing is resolved or stored, so toResult keeps its earlier state.
		if (c == null)
			return;
		resolveHost(u);
		try {
			// A failure while reading the header fields is logged, and DNS collection still runs
			// afterwards.
			storeHeaderFields(c.getHeaderFields());
		}
		catch (Exception e) {
			Monitor.logError(e);
		}
		collectDnsHosts();
	}

	public void collectFromResponse(URL u, TimedHttpClient c) {
		resolveHost(u);
		storeHeaderValues(c.getBody().getHeaders());
		collectDnsHosts();
	}

	/**
	 * lookup ip
	 */
	private void resolveHost(URL u) {
		this.resolvedIp = PingParser.resolveIpAddress(u);
	}

	private void storeHeaderFields(Map<String, List<String>> h) {
		for (String hfName : cdnHeaderNames) {
			String val = lastHeaderValue(h, hfName);
			// Headers that are absent or empty are not stored at all, so they never appear under
			// "hfields".
			if (val.length() > 0) {
				headers.put(hfName, val);
			}
		}
	}

	private void storeHeaderValues(Map<String, String> h) {
		for (String hfName : cdnHeaderNames) {
			String val = h.get(hfName);
			if (val != null && val.length() > 0) {
				headers.put(hfName, val);
			}
		}
	}

	private void collectDnsHosts() {
		// get dns in use
		for (InetAddress dns : DnsInfo.getDnsServers()) {
			// InetAddress.getHostName may do a reverse lookup, and it falls back to the textual
			// address when none is found.
			String h = dns.getHostName();
			dnsHostNames.add(h);
		}
	}

	private String lastHeaderValue(Map<String, List<String>> headers, String headerName) {
		List<String> val = headers.get(headerName);
		if (val != null) {
			// When a header repeats, only its last value is kept.
			return val.get(val.size() - 1);
		}
		return "";
	}

}
