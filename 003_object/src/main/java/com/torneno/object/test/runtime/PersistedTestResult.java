/*
 * Stores the result of one test case in the test_result table, linked to its TestJob through
 * job_id. The data is set once through the constructor and read back through the getters; only the
 * job link can be changed afterwards. The link to the test data is a plain id rather than a
 * relation.
 */
package com.torneno.object.test.runtime;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The stored result of one test case run by a {@link TestJob}.
 */
@Entity
@Table(name = "test_result")
public class PersistedTestResult {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The owning side of TestJob's results set: job_id is written from this field, and it may not be
   * null.
   */
  @ManyToOne
  @JoinColumn(name = "job_id", nullable = false)
  private TestJob testJob;

  /**
   * A plain id column, so the test data row is not loaded with the result.
   */
  @Column(name = "test_data_id")
  private Long testDataId;

  /**
   * This and elapsed_ms are two separate times in milliseconds, stored as they are given.
   */
  @Column(name = "execution_ms")
  private Long executionMs;

  @Column(name = "elapsed_ms")
  private Long elapsedMs;

  @Column(name = "started_ts")
  private Timestamp startedTs;

  @Column(name = "ended_ts")
  private Timestamp endedTs;

  /**
   * Stored by the name of the ResultStatus constant.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "status")
  private ResultStatus resultStatus;

  /**
   * The message and the raw result are large text columns.
   */
  @Lob
  @Column(name = "message")
  private String resultMessage;

  @Lob
  @Column(name = "raw_result")
  private String serializedRawResult;

  /**
   * Needed by JPA only.
   */
  protected PersistedTestResult() {
  }

  public PersistedTestResult(TestJob testJob, Long testDataId, Long executionMs, Long elapsedMs,
      Timestamp startedTs, Timestamp endedTs, ResultStatus resultStatus, String resultMessage,
      String serializedRawResult) {
    this.testJob = testJob;
    this.testDataId = testDataId;
    this.executionMs = executionMs;
    this.elapsedMs = elapsedMs;
    this.startedTs = startedTs;
    this.endedTs = endedTs;
    this.resultStatus = resultStatus;
    this.resultMessage = resultMessage;
    this.serializedRawResult = serializedRawResult;
  }

  public TestJob getTestJob() {
    return testJob;
  }

  public void setTestJob(TestJob testJob) {
    this.testJob = testJob;
  }

  public Long getTestDataId() {
    return testDataId;
  }

  public Long getExecutionMs() {
    return executionMs;
  }

  public Long getElapsedMs() {
    return elapsedMs;
  }

  public Timestamp getStartedTs() {
    return startedTs;
  }

  public Timestamp getEndedTs() {
    return endedTs;
  }

  public ResultStatus getResultStatus() {
    return resultStatus;
  }

  public String getResultMessage() {
    return resultMessage;
  }
}
