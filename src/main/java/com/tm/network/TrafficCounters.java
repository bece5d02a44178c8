/*
 * Adds up byte counts for wifi and mobile traffic, where -1 in a field means nothing has been
 * added yet. The add methods ignore negative inputs, replace the sentinel on the first add and sum
 * after that. The getters turn the sentinel into 0, and the totals add the two clamped values.
 */
package com.tm.network;

public class TrafficCounters
{
	public long wifiRx;
	public long wifiTx;
	public long mobileRx;
	public long mobileTx;

	public TrafficCounters()
	{
		reset();
	}

	public void reset()
	{
		wifiRx = -1;
		wifiTx = -1;
		mobileRx = -1;
		mobileTx = -1;
	}

	public void addWifi(long rcv, long snd)
	{
		// After reset, addWifi(100, -1) leaves wifiTx at -1 (getWifiTx gives 0); a following
		// addWifi(50, 20) gives wifiRx 150 and wifiTx 20.
		if (rcv >= 0)
		{
			if (wifiRx >= 0)
			{
				wifiRx += rcv;
			}
			else
			{
				wifiRx = rcv;
			}
		}
		if (snd >= 0)
		{
			if (wifiTx >= 0)
			{
				wifiTx += snd;
			}
			else
			{
				wifiTx = snd;
			}
		}
	}

	public void addMobile(long rcv, long snd)
	{
		if (rcv >= 0)
		{
			if (mobileRx >= 0)
			{
				mobileRx += rcv;
			}
			else
			{
				mobileRx = rcv;
			}
		}
		if (snd >= 0)
		{
			if (mobileTx >= 0)
			{
				mobileTx += snd;
			}
			else
			{
				mobileTx = snd;
			}
		}
	}

	public long getWifiRx()
	{
		return (wifiRx < 0) ? 0 : wifiRx;
	}

	public long getWifiTx()
	{
		return (wifiTx < 0) ? 0 : wifiTx;
	}

	public long getMobileRx()
	{
		return (mobileRx < 0) ? 0 : mobileRx;
	}

	public long getMobileTx()
	{
		return (mobileTx < 0) ? 0 : mobileTx;
	}

	public long getTotalRx()
	{
		return getWifiRx() + getMobileRx();
	}

	public long getTotalTx()
	{
		return getWifiTx() + getMobileTx();
	}
}
