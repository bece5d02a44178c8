package com.tm.net.probe;

import com.tm.monitoring.Monitor;
import com.tm.speedtest.result.TestInfoBuilder;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

/**
 * Parses ping output and resolves hosts.
 */
public class PingParser {


	/**
	 * Parse ping result expected to:
	 *
	 * PING 64.233.160.998(998 (64.233.160.998) 56(84) bytes of data. 64 bytes
	 * from 64.233.160.998: icmp_seq=0 ttl=46
	 * time=99.8 ms 64 bytes from 64.233.160.998: icmp_seq=1 ttl=46 time=143 ms
	 * 64 bytes from 64.233.160.998: icmp_seq=2 ttl=46 time=98.6 ms 64 bytes
	 * from 64.233.160.998: icmp_seq=3 ttl=46 time=98.1 ms 64 bytes from
	 * 64.233.160.998: icmp_seq=4 ttl=46 time=98.9 ms
	 *
	 * --- 64.233.160.998 ping statistics --- 5 packets transmitted, 5 received,
	 * 0% packet loss, time 4008ms rtt min/avg/max/mdev = 98.143/107.974/143.631/17.770 ms
	 *
	 */
	public static TestInfoBuilder parsePing(String data, String networkType, int signal, String cellId) {
		TestInfoBuilder r = new TestInfoBuilder();

		// The raw ping text is kept in the ISP name field so parseAverageRtt can reread it later.
		r.setSignalStrength(signal).setCellId(cellId).setIspName(data != null ? data : "")
			.setNetworkType(networkType != null ? networkType : "");
		if (data == null || data.length() == 0) {
			// Empty input is marked with code 506 in the signal field and a message in the cell id
			// field.
			r.setSignalStrength(506).setCellId("Invalid ping response");
			return r;
		}
		/*
		 * parse statistic row after the --- marker:
		 * rtt min/avg/max/mdev = 76.039/77.704/79.909/1.357 ms
		 */
		int sIdx = data.indexOf("---");
		// The " = " search starts at the beginning of the text, not after the "---" marker.
		if (sIdx > 0) {
			sIdx = data.indexOf(" = ");
		}
		if (sIdx > 0) {
			sIdx += 3;
		}
		int eIdx = data.indexOf(" ", sIdx);
		if (sIdx > 0 && eIdx > sIdx) {
			// For "98.143/107.974/143.631/17.770" this yields min, avg, max and mdev; any other
			// count of parts leaves the values unset.
			String[] res = data.substring(sIdx, eIdx).split("/");
			if (res != null && res.length == 4) {
				try {
					// extract and set: idx 0=min, idx 1 = avg idx 2 = max
					r.setMinDownload(Double.parseDouble(res[0]))
						.setAvgDownload(Double.parseDouble(res[1]))
						.setMaxDownload(Double.parseDouble(res[2]))
						// apply mdev
						.setAvgUpload(Double.parseDouble(res[3]));
				}
				catch (Exception convError) {
					r.setSignalStrength(506)
						.setCellId("Can not parse ping values");
				}
			}
		}
		return r;
	}

	/**
	 * @return average time value [ms]
	 */
	public static double parseAverageRtt(TestInfoBuilder r) {
		return averageTimeMs(r.getIspName());
	}

	/**
	 * Average RTT_TIME.
	 */
	private static double averageTimeMs(String data) {
		if (data == null || data.length() == 0) {
			return 0.0;
		}
		// get values from first 5
		double avgRTT = 0, values[] = new double[5];
		int i = 0;
		String marker = "time=";
		int sIdx = data.indexOf(marker, i);
		int eIdx = data.indexOf("ms", sIdx);
		final int dataLen = data.length();
		while (sIdx > 0 && eIdx > sIdx && eIdx < dataLen) {
			sIdx += marker.length();
			if (eIdx > sIdx) {
				String val = data.substring(sIdx, eIdx);
				if (i >= 0 && i < values.length) {
					try {
						// A sample that fails to parse still counts, as 0, toward the five.
						values[i] = Double.parseDouble(val.trim());
					}
					catch (Exception convError) {
						// allow ignore this value
					}
					i++;
				}
			}
			sIdx = data.indexOf(marker, sIdx);
			eIdx = data.indexOf("ms", sIdx);
		}
		// take the 3 smallest values, discard the 2 largest
		if (i == values.length) {
			// apply sort for avg of first 3 values
			Arrays.sort(values);
			for (int j = 0; j < values.length - 2; j++) {
				avgRTT = (avgRTT + values[j]);
			}
			// apply scale to 3 values
			avgRTT = (int) (avgRTT / 3d);
		}
		return avgRTT;
	}

	public static String resolveIpAddress(URL u) {
		// Returns an empty string when resolution fails.
		String ip = "";
		try {
			InetAddress host = InetAddress.getByName(u.getHost());
			if (host != null) {
				ip = host.getHostAddress();
			}
		}
		catch (Exception exc) {
			Monitor.logError(exc);
		}
		return ip;
	}

	/**
	 * Extracts the host of a URL string.
	 */
	public static String extractHost(String s) {
		String res = s;
		if (res != null) {
			res = res.trim();
			try {
				// try
				URL temp = new URL(res);
				String h = temp.getHost();
				if (h != null && h.length() > 0) {
					return h.trim();
				}
			}
			catch (Exception e) {
				Monitor.logError(e);
			}
			try {
				// fallback split
				String h = res;
				if (h.toLowerCase().startsWith("https://")) {
					h = h.substring(8);
				}
				else if (h.toLowerCase().startsWith("http://")) {
					h = h.substring(7);
				}
				int idx = h.indexOf("/");
				// A slash at position 0 is left in place, so "/path" is returned whole.
				if (idx > 0) {
					h = h.substring(0, idx);
				}
				res = h.trim();
			}
			catch (Exception e) {
				Monitor.logError(e);
			}
		}
		return res;
	}

}
