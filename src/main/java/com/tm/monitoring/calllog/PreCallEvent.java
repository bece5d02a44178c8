/*
 * Pre-call phase record that carries a cell name, which CallSessionRecord uses as its fallback
 * last number. appendTo writes only the start part.
 */
package com.tm.monitoring.calllog;

public class PreCallEvent extends CallRecord
{
	private String		cellName;

	public PreCallEvent(long sessionTime, long timeOffset, CallSnapshot callSnap, String cellName, int signalStart, int signalEnd, int callSessionId)
	{
		super(sessionTime, timeOffset, callSnap, signalStart, signalEnd, callSessionId);

		this.cellName = cellName;
	}

	public String getCellName()
	{
		return cellName;
	}

	@Override
	public void appendTo(final StringBuilder sb)
	{
		super.appendRecord(sb, "start");
	}
}
