/*
 * Reads network interface byte counters from the Linux sysfs and procfs files. getRxBytes and
 * getTxBytes read one interface's statistics file through readCounter, which parses the whole
 * content as a single long. updateCounters instead scans every line of /proc/net/dev, sorts
 * interfaces by name into wifi or mobile, and adds their receive and transmit bytes into a
 * TrafficCounters. Errors are logged through Monitor and never thrown to the caller.
 */
package com.tm.network;

import com.tm.consent.DataCodec;
import com.tm.monitoring.Monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class NetworkStatsReader
{
	/**
	 * Returns "" for a null, missing or unreadable file; if reading fails partway, the lines read
	 * so far are returned.
	 */
	private static String readFile(File file)
	{
		if (file == null)
		{
			return "";
		}

		StringBuilder text = new StringBuilder();

		if (!file.exists() || !file.canRead())
		{
			return "";
		}

		FileReader reader = null;
		BufferedReader br = null;

		String line;
		// A separator goes before every line except the first, so a file holding "42" plus a
		// trailing newline yields "42".
		boolean first = true;

		try
		{
			reader = new FileReader(file);
			br = new BufferedReader(reader);

			while ((line = br.readLine()) != null)
			{
				if (!first)
				{
					text.append(System.getProperty("line.separator"));
				}
				else
				{
					first = false;
				}
				text.append(line);
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}
		finally
		{
			DataCodec.closeQuietly(reader);
			DataCodec.closeQuietly(br);
		}
		return text.toString();
	}

	public static long getRxBytes(String iface)
	{
		return readRxBytes(iface);
	}

	public static long getTxBytes(String iface)
	{
		return readTxBytes(iface);
	}

	private static long readRxBytes(String iface)
	{
		return readCounter(new File("/sys/class/net/" + iface + "/statistics/rx_bytes"));
	}

	private static long readTxBytes(String iface)
	{
		return readCounter(new File("/sys/class/net/" + iface + "/statistics/tx_bytes"));
	}

	/**
	 * Gives 0 when the file is missing, empty or not numeric (the parse error is logged); content
	 * "12345" gives 12345.
	 */
	private static long readCounter(File f)
	{
		long value = 0;
		try
		{
			if (f.exists())
			{
				String s = NetworkStatsReader.readFile(f);
				if (s != null && s.length() > 0)
				{
					value = Long.parseLong(s);
				}
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}
		return value;
	}

	public static void updateCounters(TrafficCounters tc)
	{
		BufferedReader br = null;
		try
		{
			// Resetting first means that types with no matching interface keep the -1 sentinel,
			// which the getters report as 0.
			tc.reset();
			br = new BufferedReader(new FileReader("/proc/net/dev"));
			String line;
			int i = 0;
			while ((line = br.readLine()) != null)
			{
				// The first two lines of /proc/net/dev are column headers.
				if (i < 2)
				{
					i++;
					continue;
				}
				int sep = line.indexOf(":");
				if (sep > 0)
				{
					// The name is the text before the colon, so "  wlan0: 1234 ..." gives "wlan0".
					String iface = line.substring(0, sep).trim();
					// 10 = wifi/ethernet, 20 = mobile
					int type = -1;
					if (iface.startsWith("rmnet"))
					{
						type = 20;
					}
					else if (iface.contentEquals("eth0") || iface.endsWith("wlan0"))
					{
						type = 10;
					}
					else if (iface.contentEquals("pdp0"))
					{
						type = 20;
					}
					if (type >= 0)
					{
						String values = line.substring(sep + 1).trim();
						// With a limit of 10, the remaining transmit fields stay joined in token
						// 9; receive bytes are token 0 and transmit bytes token 8, and lines with
						// fewer than 10 fields are skipped.
						String[] tokens = values.split("\\s+", 10);
						if (tokens.length >= 10)
						{
							long bytesReceived = Long.parseLong(tokens[0]);
							long bytesSent = Long.parseLong(tokens[8]);

							// Interfaces of the same type add up: eth0 with 100 received bytes and
							// wlan0 with 50 give wifiRx 150.
							switch (type)
							{
								case 10:
									tc.addWifi(bytesReceived, bytesSent);
									break;
								case 20:
									tc.addMobile(bytesReceived, bytesSent);
									break;
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}
		finally
		{
			DataCodec.closeQuietly(br);
		}
	}
}
