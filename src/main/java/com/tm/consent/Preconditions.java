package com.tm.consent;

import com.ixvoza.netperform.NetPerformException;

import java.util.Locale;

/**
 * Helper class containing methods that ensure correct-ness of input values.
 */
public class Preconditions {

  /**
   * Ensure that a given value is not null, otherwise raise a {@link NetPerformException}.
   */
  public static <T> T requireNonNull(T target, String argumentName) {
    // Message names the argument, e.g. "context must not be null!".
    if (target == null) {
      throw new NetPerformException(
          String.format(Locale.US, "%s must not be null!", argumentName)
      );
    }

    return target;
  }

  /**
   * Bounds are inclusive: target equal to min or max passes unchanged.
   */
  public static int requireInRange(int target, int min, int max, String argumentName) {
    if (target < min) {
      throw new NetPerformException(String.format(
          Locale.US,
          "%s:%s is out of range of [%d..%d] (too low)",
          argumentName, target, min, max)
      );

    } else if (target > max) {
      throw new NetPerformException(
          String.format(
              Locale.US,
              "%s:%s is out of range of [%d..%d] (too high)",
              argumentName, target, min, max));
    }

    return target;
  }
}
