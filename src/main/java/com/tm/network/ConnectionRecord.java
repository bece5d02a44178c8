/*
 * Holds the time spent in one network type and connection state on one day. equals and hashCode
 * use timestamp, networkType and connected but not durationMs, so a new sample finds its existing
 * bucket through contains and indexOf, and merge adds the sample's duration to it.
 */
package com.tm.network;

import com.tm.radio.NetworkConfig;

public class ConnectionRecord {

  public long timestamp = 0L;
  public int networkType = NetworkConfig.NetworkClass.UNKNOWN.getValue();

  public boolean connected = false;
  public long durationMs = 0L;

  public NetworkConfig.NetworkGeneration getNetworkType() {
    return NetworkConfig.fromValue(networkType);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ConnectionRecord) {
      ConnectionRecord other = (ConnectionRecord) o;
      return other.timestamp == this.timestamp
        && other.networkType == this.networkType
        && other.connected == this.connected;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + networkType;
    result = 31 * result + (connected ? 1 : 0);
    return result;
  }

  void merge(ConnectionRecord other) {
    this.durationMs += other.durationMs;
  }
}
