/*
 * In-call phase record that adds a service-state history. appendTo writes this history as SIt
 * between the base record's start part and end part.
 */
package com.tm.monitoring.calllog;

import com.tm.qos.ServiceStateHistory;

public class InCallEvent extends CallRecord
{
	private ServiceStateHistory	signalInfo	= new ServiceStateHistory();

	public InCallEvent(long sessionTime, long timeOffset, CallSnapshot callSnap, int signalStart, int signalEnd,
			int callSessionId)
	{
		super(sessionTime, timeOffset, callSnap, signalStart, signalEnd, callSessionId);
	}

	public ServiceStateHistory getSignalInfo()
	{
		return signalInfo;
	}

	@Override
	public void appendTo(final StringBuilder sb)
	{
		super.appendRecord(sb, "start");
		sb.append("SIt{");
		sb.append(signalInfo.serialize());
		sb.append("}");
		super.appendRecord(sb, "end");
	}
}
