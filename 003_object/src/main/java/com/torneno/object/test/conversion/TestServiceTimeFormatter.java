/*
 * Rounds durations to at most three decimals of seconds and returns them as Double. Both methods
 * share one DecimalFormat, which is not thread-safe, hence synchronized.
 */
package com.torneno.object.test.conversion;

import java.text.DecimalFormat;

/**
 * Used to convert ms to seconds in #.###
 */
public final class TestServiceTimeFormatter {
  private static final double MILLIS_PER_SECOND = 1000.0;
  private static final DecimalFormat FORMAT_THREE_DECIMALS = new DecimalFormat("#.###");

  private TestServiceTimeFormatter() {
  }

  /**
   * For example, 1234 ms gives 1.234, and 1500 ms gives 1.5 because "#" drops trailing zeros.
   */
  public static synchronized Double format(long durationMs) {
    return new Double(FORMAT_THREE_DECIMALS.format(durationMs / MILLIS_PER_SECOND));
  }

  public static synchronized Double format(Double durationSeconds) {
    return new Double(FORMAT_THREE_DECIMALS.format(durationSeconds));
  }
}
