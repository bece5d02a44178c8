/*
 * Post-call phase record that adds a sample history. appendTo writes this history as STt between
 * the base record's start part and end part.
 */
package com.tm.monitoring.calllog;

import com.tm.qos.SampleHistory;

public class PostCallEvent extends CallRecord
{
	private SampleHistory		dataInfo	= new SampleHistory();

	public PostCallEvent(long sessionTime, long timeOffset, CallSnapshot callSnap, int signalStart, int signalEnd,
			int callSessionId)
	{
		super(sessionTime, timeOffset, callSnap, signalStart, signalEnd, callSessionId);
	}

	public SampleHistory getDataInfo()
	{
		return dataInfo;
	}

	@Override
	public void appendTo(final StringBuilder sb)
	{
		super.appendRecord(sb, "start");
		sb.append("STt{");
		sb.append(dataInfo.serialize());
		sb.append("}");
		super.appendRecord(sb, "end");
	}
}
