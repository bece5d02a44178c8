/*
 * Holds the state shared by data and voice plans: owning subscriber, roaming scope, period kind
 * and start, warning percentage, reached flags and an identifier. Callers set the start time and
 * period type, then getEndTime derives the inclusive last millisecond of the period, which
 * getElapsedDays and PlanTracker's expiry check build on. Subclasses add the quota and define
 * exhaustion and reset.
 */
package com.tm.quota;

import java.util.Calendar;
import java.util.Random;

import com.tm.timeutil.DateUtil;

/**
 * Base class for all plans.
 */
public abstract class Plan
{
    /**
     * A fixed 86,400,000 ms day, which still fits in an int.
     */
    public static final int DAY_MILLIS = 24 * 3600 * 1000;

    public enum RoamingType
    {TOTAL, NON_ROAMING, ROAMING}

    /**
     * Stored by ordinal under "bs", and a missing key loads as NUMBER_OF_DAYS, the first constant.
     */
    public enum PeriodType
    {
        /**
         * Plan every N days after an arbitrary day.
         */
        NUMBER_OF_DAYS,
        /**
         * Plan over calendar months.
         */
        MONTH,
        /**
         * Plan every week after an arbitrary day.
         */
        WEEK,
        /**
         * Plan disabled
         */
        DISABLED
    }

    public enum PlanType
    {DATA, VOICE}

    private int subscriberId = -1;
    private RoamingType roamingType = RoamingType.NON_ROAMING;
    private PeriodType periodType = PeriodType.MONTH;
    private long startTime;
    private int numDays;
    private int warnPercent = -1; // -1 = not used
    private boolean warnReached = false;
    private boolean limitReached = false;
    private PlanType tracker;
    /**
     * Random at creation; PlanSerializer overwrites it on load, so a plan keeps its id across a
     * save and reload.
     */
    private long id = new Random().nextLong(); // random id

    public Plan(PlanType tracker)
    {
        this.tracker = tracker;
    }

    public PlanType getTracker()
    {
        return tracker;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long epochTime)
    {
        this.startTime = DateUtil.getStartOfDay(epochTime);
    }

    public long getEndTime()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.startTime);

        // A start of 5 March moves to 5 April and back one day, ending on 4 April; any type other
        // than MONTH or WEEK, DISABLED included, uses numDays, so 10 days from 5 March ends on 14
        // March.
        if (this.periodType == PeriodType.MONTH)
        {
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        } else if (this.periodType == PeriodType.WEEK)
        {
            // Seven days inclusive: a start on day 1 ends on day 7.
            calendar.add(Calendar.DAY_OF_YEAR, 6);
        } else
            calendar.add(Calendar.DAY_OF_YEAR, this.numDays - 1);


        // Moving to the last millisecond makes the end inclusive, so PlanTracker can start the
        // next period at end plus DAY_MILLIS.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public RoamingType getRoamingType()
    {
        return roamingType;
    }

    public void setRoamingType(RoamingType roamingType)
    {
        this.roamingType = roamingType;
    }

    /**
     * Returns the duration of the plan period in days.
     */
    public int getElapsedDays()
    {
        // For MONTH and WEEK the length comes from the span: 5 March to 4 April 23:59:59.999 is
        // one millisecond short of 31 days and rounds to 31, and a week rounds to 7; rounding also
        // absorbs a one-hour daylight-saving shift.
        if (periodType == PeriodType.NUMBER_OF_DAYS)
            return numDays;
        else
        {
            // div ms to days rounding to closer day
            return Math.round((getEndTime() - startTime) / (float) DAY_MILLIS);
        }
    }

    public void setNumDays(int numDays)
    {
        this.numDays = numDays;
    }

    public int getWarnPercent()
    {
        return warnPercent;
    }

    public void setWarnPercent(int warnPercent)
    {
        this.warnPercent = warnPercent;
    }

    public PeriodType getPeriodType()
    {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType)
    {
        this.periodType = periodType;
    }

    public boolean isWarnReached()
    {
        return warnReached;
    }

    public void setWarnReached(boolean warnReached)
    {
        this.warnReached = warnReached;
    }

    public boolean isLimitReached()
    {
        return limitReached;
    }

    public void setLimitReached(boolean limitReached)
    {
        this.limitReached = limitReached;
    }

    public int getSubscriberId()
    {
        return subscriberId;
    }

    public void setSubscriberId(int subscriberId)
    {
        this.subscriberId = subscriberId;
    }

    /**
     * True if the limits of this plan have been already completely exhausted
     */
    public abstract boolean isExhausted();

    /**
     * Resets the offset.
     */
    public abstract void reset();
}
