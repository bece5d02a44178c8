package com.ixvoza.netperform;

/**
 * Simple class which implements the StateListener with empty methods. Allows to override
 * only the required methods.
 */
public class SimpleNetPerformStateListener implements NetPerformStateListener {
  /**
   * Empty method. May be overridden.
   */
  @Override
  public void onStarted() {
  }

  /**
   * Empty method. May be overridden.
   */
  @Override
  public void onStopped() {
  }

  /**
   * Empty method. May be overridden.
   */
  @Override
  public void onPersonalizedStarted() {
  }

  /**
   * Empty method. May be overridden.
   */
  @Override
  public void onPersonalizationUpdated() {
  }

  /**
   * Empty method. May be overridden.
   */
  @Override
  public void onPersonalizedStopped() {
  }

  /**
   * Empty method. May be overridden.
   *
   * @param error the hint on the error
   */
  @Override
  public void onError(Error error) {
  }
}
