package com.ixvoza.netperform;

/**
 * Thrown on invalid use or configuration of the NetPerform SDK. Unchecked, so methods need not
 * declare it.
 */
public class NetPerformException extends RuntimeException {

  /**
   * Only the message is kept; no cause is attached.
   */
  public NetPerformException(String message) {
    super(message);
  }
}
