/*
 * Mutable holder of a timestamp, an int value, and int type and direction codes.
 */
package com.tm.monitoring;

public final class TrafficRecord
{
	public long timestamp;
	public int value;
	public int type;
	public int direction;

	public TrafficRecord()
	{
		super();
	}

	public TrafficRecord(int type, int direction)
	{
		super();
		this.type = type;
		this.direction = direction;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long ts)
	{
		this.timestamp = ts;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	/**
	 * Equality uses timestamp, type and direction but not value. Two records with the same
	 * timestamp, type and direction are therefore equal even when their values differ, and they
	 * collapse to one in a hash set.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TrafficRecord cdr = (TrafficRecord) o;

		return timestamp == cdr.timestamp && type == cdr.type && direction == cdr.direction;

	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit timestamp into 32 bits by XOR of its two halves, then mixes in type and
		// direction, matching the fields that equals compares.
		int result = (int) (timestamp ^ (timestamp >>> 32));
		result = 31 * result + type;
		result = 31 * result + direction;
		return result;
	}

	@Override
	public String toString()
	{
		return "CDRData{" +
			"ts=" + timestamp +
			", type=" + type +
			", dir=" + direction +
			", value=" + value +
			'}';
	}

}
