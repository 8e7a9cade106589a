/*
 * Records one object, by uuid and type string, that a TestJob was started for, in the
 * test_job_source table. Its job link may not be null.
 */
package com.torneno.object.test.runtime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An object (by uuid and type) that a {@link TestJob} was started for.
 */
@Entity
@Table(name = "test_job_source")
public class TestJobSource {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The owning side of TestJob.testJobSources, so job_id is written from this field.
   */
  @ManyToOne
  @JoinColumn(name = "job_id", nullable = false)
  private TestJob testJob;

  @Column(name = "obj_uuid", nullable = false)
  private String objectUuid;

  @Column(name = "obj_type", nullable = false)
  private String objectType;

  protected TestJobSource() {
  }

  /**
   * Package-private and used by TestJob; it leaves testJob unset, and setTestJob sets it.
   */
  TestJobSource(String objectUuid, String objectType) {
    this.objectUuid = objectUuid;
    this.objectType = objectType;
  }

  public void setTestJob(TestJob testJob) {
    this.testJob = testJob;
  }

  public String getObjectUuid() {
    return objectUuid;
  }

  public String getObjectType() {
    return objectType;
  }
}
