package com.torneno.core.type;

import java.util.Date;

/**
 * Conversions between Java values and the value model's storage.
 */
public final class Cast {
  private Cast() {
  }

  /**
   * The storage of a Datetime value: milliseconds since the epoch.
   */
  public static double toKTimestamp(Date date) {
    return date.getTime();
  }

  public static double toKTimestamp(long millis) {
    return millis;
  }
}
