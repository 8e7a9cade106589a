package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.apache.log4j.Logger;

/**
 * Aggregates product usage metrics in memory: per key, how often it was recorded and the sum of
 * the values recorded.
 */
public final class ProductMetricsAggregatedDataCollector {
  private static final Logger LOG = Logger.getLogger(ProductMetricsAggregatedDataCollector.class);
  private static final Map<String, LongAdder[]> DATA = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  /**
   * Counts one occurrence of the key.
   */
  public static void recordData(String key) {
    recordData(key, 1);
  }

  public static void recordData(String key, long value) {
    LongAdder[] data = DATA.computeIfAbsent(key, k -> new LongAdder[] {new LongAdder(), new LongAdder()});
    data[0].increment();
    data[1].add(value);
    if (LOG.isDebugEnabled()) {
      LOG.debug(key + " += " + value + " (count " + data[0] + ", total " + data[1] + ")");
    }
  }

  /**
   * Records the milliseconds elapsed since the given {@link System#nanoTime()}.
   */
  public static void recordTimeNanos(String key, long startNanos) {
    recordData(key, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
  }
}
