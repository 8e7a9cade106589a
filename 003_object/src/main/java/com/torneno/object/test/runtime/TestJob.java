/*
 * Stores a test run as a JPA entity in the test_job table, built from lists of TestData. Each
 * TestData contributes one QueuedTestCase per test case id. The three-argument constructor also
 * records one TestJobSource per object uuid, all with the same object type. The queue entries and
 * sources are cascaded with the job; the results are only mapped. The creator and creation time
 * are kept as a username and epoch milliseconds, and turned into a UserRef and a Timestamp when
 * read.
 */
package com.torneno.object.test.runtime;

import com.torneno.object.test.TestData;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.namespace.QName;

/**
 * A queued run of test cases: one queue entry per test case, the objects it was started for, and
 * the results saved so far.
 */
@Entity
@Table(name = "test_job")
public class TestJob {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Holds only the username, so getCreatedBy returns a UserRefImpl built from that name alone.
   */
  @Column(name = "created_by")
  private String createdBy;

  /**
   * Epoch milliseconds; the getter and setter convert to and from Timestamp.
   */
  @Column(name = "created_ts")
  private Long createdTsLong;

  /**
   * mappedBy makes QueuedTestCase.testJob the owning side, so job_id for each entry comes from
   * that field, not from membership in this set.
   */
  @OneToMany(mappedBy = "testJob", cascade = CascadeType.ALL)
  private Set<QueuedTestCase> queuedTestCases = new HashSet<>();

  @OneToMany(mappedBy = "testJob", cascade = CascadeType.ALL)
  private Set<TestJobSource> testJobSources = new HashSet<>();

  /**
   * Not cascaded, so saving the job does not save its results.
   */
  @OneToMany(mappedBy = "testJob")
  private Set<PersistedTestResult> persistedTestResults = new HashSet<>();

  protected TestJob() {
  }

  public TestJob(List<TestData> testData) {
    // QueuedTestCase keeps Object identity, so a repeated id still adds its own entry. For
    // example, TestData with 3 and 2 case ids gives 5 entries.
    testData.forEach(data -> data.getTestCaseIds().forEach(id -> queuedTestCases.add(new QueuedTestCase(id))));
  }

  public TestJob(List<TestData> testData, List<String> objectUuids, QName objectType) {
    this(testData);
    // Every source gets the same type string.
    objectUuids.forEach(uuid -> testJobSources.add(new TestJobSource(uuid, objectType.toString())));
  }

  public Long getId() {
    return id;
  }

  public UserRef getCreatedBy() {
    return createdBy == null ? null : new UserRefImpl(createdBy, null);
  }

  public void setCreatedBy(UserRef createdBy) {
    this.createdBy = createdBy == null ? null : createdBy.getUsername();
  }

  public Timestamp getCreatedTs() {
    return createdTsLong == null ? null : new Timestamp(createdTsLong);
  }

  public void setCreatedTs(Timestamp createdTs) {
    this.createdTsLong = createdTs == null ? null : createdTs.getTime();
  }

  public Set<QueuedTestCase> getQueuedTestCases() {
    return queuedTestCases;
  }

  public Set<TestJobSource> getTestJobSources() {
    return testJobSources;
  }

  public Set<PersistedTestResult> getPersistedTestResults() {
    return persistedTestResults;
  }

  @Override
  public String toString() {
    // Prints the creation time as raw milliseconds.
    return "TestJob [id=" + id + ", createdBy=" + createdBy + ", createdTs=" + createdTsLong + "]";
  }
}
