/*
 * Holds a voice-usage plan: adds to Plan a call direction, a TimeAligner counter whose units are
 * saved with the plan, and a limit and offset; PlanTracker builds each plan's usage series with
 * that counter.
 */
package com.tm.quota;

import com.tm.monitoring.usage.TimeAligner;

/**
 * Defines a voice usage limit plan.
 */
public class VoicePlan extends Plan
{
    /**
     * Stored by ordinal under "dir", so the order of these constants is part of the saved format.
     */
    public enum CallDirection
    {MO, MT, SUMOF}

    // Properties
    private CallDirection callDirection = CallDirection.MO;
    private TimeAligner counter = new TimeAligner();
    private long limit = -1;
    private long offset = 0;

    public VoicePlan()
    {
        super(PlanType.VOICE);
    }

    @Override
    public boolean isExhausted()
    {
        // True only for a limit of exactly 0; the default of -1 does not count as exhausted.
        return limit == 0;
    }

    public TimeAligner getCounter()
    {
        return counter;
    }

    public long getLimit()
    {
        return limit;
    }

    public void setLimit(long limit)
    {
        this.limit = limit;
    }

    public long getRemaining()
    {
        return Math.max(limit - offset, 0);
    }

    public CallDirection getCallDirection()
    {
        return callDirection;
    }

    public void setCallDirection(CallDirection direction)
    {
        callDirection = direction;
    }


    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    @Override
    public void reset()
    {
        offset = 0;
    }
}
