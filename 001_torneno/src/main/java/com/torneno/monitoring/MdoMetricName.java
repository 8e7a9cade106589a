/*
 * Names the latency metrics for create, read, update, delete and security operations, each with a
 * metric name string and a numeric id from 0 to 4.
 */
package com.torneno.monitoring;

public enum MdoMetricName {
  CREATE("create_latency_seconds", 0),
  READ("read_latency_seconds", 1),
  UPDATE("update_latency_seconds", 2),
  DELETE("delete_latency_seconds", 3),
  SECURITY("security_latency_seconds", 4),
  ;

  private final String metricName;
  private final int metricId;

  MdoMetricName(String name, int id) {
    this.metricName = name;
    this.metricId = id;
  }

  public String getMetricName() {
    return metricName;
  }

  public int getMetricId() {
    return metricId;
  }
}
