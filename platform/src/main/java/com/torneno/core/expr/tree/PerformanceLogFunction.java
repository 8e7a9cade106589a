package com.torneno.core.expr.tree;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Writes rows to the expression performance log, enabled by setting its logger to DEBUG.
 */
public final class PerformanceLogFunction {
  private static final Logger LOG = Logger.getLogger(PerformanceLogFunction.class);

  private PerformanceLogFunction() {
  }

  public static boolean isLogEnabled() {
    return LOG.isDebugEnabled();
  }

  public static void log(PerformanceLogRow row) {
    LOG.debug(row);
  }

  /**
   * One timed evaluation: who ran it, where, and how long it took.
   */
  public static class PerformanceLogRow {
    private final String username;
    private final String context;
    private final long nanos;

    public PerformanceLogRow(String username, String context, long nanos) {
      this.username = username;
      this.context = context;
      this.nanos = nanos;
    }

    @Override
    public String toString() {
      return username + "," + context + "," + TimeUnit.NANOSECONDS.toMillis(nanos);
    }
  }
}
