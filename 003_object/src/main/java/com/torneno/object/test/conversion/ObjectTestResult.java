/*
 * An immutable holder for one object's test outcome: status tallies, timings in milliseconds, and
 * the record built for it by ObjectMetadataAndTestResults. The constructor validates nothing, so
 * the getters return exactly what was passed in, sentinels included.
 */
package com.torneno.object.test.conversion;

import com.torneno.core.data.Record;

/**
 * An Object with its test case result counts and timings.
 */
public final class ObjectTestResult {
  private final Integer id;
  private final String uuid;
  private final int errorCount;
  private final int failureCount;
  private final int passCount;
  private final Long totalExecutionMs;
  private final Long totalElapsedMs;
  private final Long queueTimeMs;
  private final Long startTimeMs;
  private final Long endTimeMs;
  /**
   * The full object test result record, including its list of test case records.
   */
  private final Record designObject;

  public ObjectTestResult(Integer id, String uuid, int errorCount, int failureCount, int passCount, Long totalExecutionMs,
      Long totalElapsedMs, Long queueTimeMs, Long startTimeMs, Long endTimeMs, Record designObject) {
    this.id = id;
    this.uuid = uuid;
    this.errorCount = errorCount;
    this.failureCount = failureCount;
    this.passCount = passCount;
    this.totalExecutionMs = totalExecutionMs;
    this.totalElapsedMs = totalElapsedMs;
    this.queueTimeMs = queueTimeMs;
    this.startTimeMs = startTimeMs;
    this.endTimeMs = endTimeMs;
    this.designObject = designObject;
  }

  public Integer getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public int getFailureCount() {
    return failureCount;
  }

  public int getPassCount() {
    return passCount;
  }

  /**
   * The total is derived from the three counters rather than stored. TIMEOUT cases are already
   * inside errorCount when built by ObjectMetadataAndTestResults.
   */
  public int getTotalCount() {
    return getPassCount() + getFailureCount() + getErrorCount();
  }

  public Long getTotalExecutionMs() {
    return totalExecutionMs;
  }

  public Long getTotalElapsedMs() {
    return totalElapsedMs;
  }

  public Long getQueueTimeMs() {
    return queueTimeMs;
  }

  public Long getStartTimeMs() {
    return startTimeMs;
  }

  public Long getEndTimeMs() {
    return endTimeMs;
  }

  public Record getDesignObject() {
    return designObject;
  }
}
