package com.torneno.common.monitoring;

/**
 * Measures elapsed wall-clock time from its creation, overall and per phase.
 */
public class Stopwatch {
  private final long start = System.nanoTime();
  private long phaseStart = start;

  /**
   * Milliseconds since the stopwatch was created.
   */
  public long measureMillis() {
    return (System.nanoTime() - start) / 1_000_000L;
  }

  /**
   * Milliseconds since the last phase ended (or since creation), and starts the next phase.
   */
  public long measurePhaseMillis() {
    long now = System.nanoTime();
    long millis = (now - phaseStart) / 1_000_000L;
    phaseStart = now;
    return millis;
  }
}
