package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Histogram;

/**
 * Base of a service's Prometheus metrics: builds its histograms under the service's subsystem
 * and registers them with the default registry.
 */
public abstract class ServiceMetricsCollector {
  private final String subsystem;

  protected ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String[] labelNames) {
    return Histogram.build()
      .subsystem(subsystem)
      .name(name)
      .help(help)
      .buckets(buckets)
      .labelNames(labelNames)
      .register(CollectorRegistry.defaultRegistry);
  }
}
