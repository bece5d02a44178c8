package com.tm.network;

/**
 * Class implementation for traffic data containers
 * 
 */
public class TrafficCounter {
	
	public TrafficCounter() {
		
	}

	/**
	 * Rx bytes from mobile interface
	 */
	public long mobileRx = 0;

	/**
	 * Rx bytes from wifi interface
	 */
	public long wifiRx = 0;

	/** 
	 * Tx bytes from mobile interface
	 */
	public long mobileTx = 0;

	/**
	 * Tx bytes from wifi interface
	 */
	public long wifiTx = 0;

	/**
	 * Copies the values of another counter
	 * @param other values, could be null
	 */
	public void copyFrom(TrafficCounter other) {
		if (other == null) {
			return;
		}
		this.mobileRx = other.mobileRx;
		this.wifiRx = other.wifiRx;
		this.mobileTx = other.mobileTx;
		this.wifiTx = other.wifiTx;
	}

	/**
	 * Adds the values of another counter
	 * @param other object, could be null
	 */
	public void add(TrafficCounter other) {
		if (other == null) {
			return;
		}
		this.mobileRx += other.mobileRx;
		this.wifiRx += other.wifiRx;
		this.mobileTx += other.mobileTx;
		this.wifiTx += other.wifiTx;
	}

	/**
	 * Decrease values
	 * @param other values
	 */
	public void subtract(TrafficCounter other) {
		if (other == null) {
			return;
		}
		this.mobileRx -= other.mobileRx;
		this.wifiRx -= other.wifiRx;
		this.mobileTx -= other.mobileTx;
		this.wifiTx -= other.wifiTx;
	}
	
	/**
	 * Total Rx
	 * @return total
	 */
	public long getTotalRx() {
		return mobileRx + wifiRx;			
	}
	
	/**
	 * Total Tx 
	 * @return total
	 */
	public long getTotalTx() {
		return mobileTx + wifiTx;
	}
	
}
