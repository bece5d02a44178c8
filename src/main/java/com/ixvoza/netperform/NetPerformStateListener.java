package com.ixvoza.netperform;

/**
 * Listener for state changes of the NetPerform SDK.
 *
 * @see NetPerformContext#start(NetPerformStateListener)
 * @see SimpleNetPerformStateListener
 */
public interface NetPerformStateListener {
  /**
   * Will be called when the data collection has started.
   */
  void onStarted();

  /**
   * Will be called when the data collection has stopped.
   */
  void onStopped();

  /**
   * Will be called when the personalized measurement has started.
   */
  void onPersonalizedStarted();

  /**
   * Will be called when the personalization (e.g. the MSISDN) has been updated.
   */
  void onPersonalizationUpdated();

  /**
   * Will be called when the personalized measurement has stopped.
   */
  void onPersonalizedStopped();

  /**
   * Will be called if the requested state change failed.
   *
   * @param error {@link Error} the reason for the error
   */
  void onError(Error error);

  /**
   * DEACTIVATED_REMOTELY is the only value, so an onError handler has a single case to cover.
   */
  enum Error {
    /**
     * The Crowd Measurement is deactivated remotely
     */
    DEACTIVATED_REMOTELY
  }
}
