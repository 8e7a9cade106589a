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
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A test case waiting for, or in, its run as part of a {@link TestJob}. The row is deleted once
 * its result is saved.
 */
@Entity
@Table(name = "test_queue")
public class QueuedTestCase {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @ManyToOne
  @JoinColumn(name = "job_id", nullable = false)
  private TestJob testJob;

  @Column(name = "test_data_id", nullable = false)
  private Long testDataId;

  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false)
  private QueueStatus status = QueueStatus.WAITING;

  /**
   * The time the case was queued, then the time it was handed out to run.
   */
  @Column(name = "started_ts")
  private Long startedLong = System.currentTimeMillis();

  protected QueuedTestCase() {
  }

  QueuedTestCase(Long testDataId) {
    this.testDataId = testDataId;
  }

  public Long getId() {
    return id;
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

  public QueueStatus getStatus() {
    return status;
  }

  public void setStatus(QueueStatus status) {
    this.status = status;
  }

  public Timestamp getStartedTs() {
    return startedLong == null ? null : new Timestamp(startedLong);
  }

  public void setStartedTs(Timestamp startedTs) {
    this.startedLong = startedTs == null ? null : startedTs.getTime();
  }

  @Override
  public String toString() {
    return "QueuedTestCase [id=" + id + ", testDataId=" + testDataId + ", status=" + status + "]";
  }
}
