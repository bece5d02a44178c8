/*
 * Holds a data-usage plan: besides the period and flag state kept by Plan, it records which
 * traffic direction and network type count, plus a byte limit and offset, and PlanTracker uses
 * direction and network to choose the counter it compares with the limit.
 */
package com.tm.quota;

/**
 * Defines a data usage limit plan.
 */
public class DataPlan extends Plan
{
    /**
     * Dimension of data traffic
     */
    public enum TrafficDirection
    {RX, TX, SUMOF}

    /**
     * Stored by ordinal under "con", so reordering these constants changes the meaning of saved
     * plans.
     */
    public enum NetworkType
    {MOBILE, WIFI}

    // Properties
    private TrafficDirection direction = TrafficDirection.SUMOF;
    private NetworkType network = NetworkType.MOBILE;
    private long limit = -1; // Limit/quota of total bytes
    private long offset = 0; // total number of bytes of traffic

    public DataPlan()
    {
        super(PlanType.DATA);
    }

    @Override
    public boolean isExhausted()
    {
        return this.limit == 0;
    }

    public long getRemaining()
    {
        // Clamped at zero: limit 500 with offset 200 gives 300, offset 600 gives 0, and the
        // default limit of -1 also gives 0.
        return Math.max(limit - offset, 0);
    }

    public long getLimit()
    {
        return limit;
    }

    public void setLimit(long limit)
    {
        this.limit = limit;
    }

    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    public void setNetwork(NetworkType network)
    {
        this.network = network;
    }

    public void setDirection(TrafficDirection direction)
    {
        this.direction = direction;
    }

    public TrafficDirection getDirection()
    {
        return direction;
    }

    public NetworkType getNetwork()
    {
        return network;
    }

    @Override
    public void reset()
    {
        offset = 0;
    }
}
