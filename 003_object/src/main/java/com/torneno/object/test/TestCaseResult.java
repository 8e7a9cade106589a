/*
 * Holds the timing, status and message of one test case run, created through TestCaseResultBuilder
 * or converted from a TestCaseAndResult. Timestamps are copied when they are stored and again when
 * they are read, so callers never hold the instances kept inside. Elapsed time and queue time stay
 * mutable after construction, while the other fields are fixed. fromTestCaseAndResult maps the
 * persisted result's fields onto the builder and takes the test data id from the test case.
 */
package com.torneno.object.test;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.test.runtime.PersistedTestResult;
import com.torneno.type.cdt.TestCaseResultStatus;

import java.sql.Timestamp;

/**
 * Encapsulates the result of a single test case, which can be derived from a {@link
 * com.torneno.object.test.runtime.PersistedTestResult}.
 */
public final class TestCaseResult {

  private final TestDataId testDataId;
  private final TestData.TestCase testCase;
  private final Long executionTime;
  /**
   * Not final, unlike its neighbours, because setElapsedTime may change it after construction.
   */
  private Long elapsedTime;
  /**
   * Mutable through setQueueTime and setQueuedLong; both store a fresh Timestamp rather than the
   * argument.
   */
  private Timestamp queueTime;
  private final Timestamp startTime;
  private final Timestamp endTime;
  private final TestCaseResultStatus resultStatus;
  private final String resultMessage;
  private final Value<?> testResult;

  /**
   * Private, so instances come only from the builder. Timestamps arrive already copied by the
   * builder's setters and are stored as given.
   */
  private TestCaseResult(final TestDataId testDataId, final TestData.TestCase testCase,
      final Long executionTime, final Long elapsedTime, final Timestamp queueTime,
      final Timestamp startTime, final Timestamp endTime, final TestCaseResultStatus resultStatus,
      final String resultMessage, final Value<?> rawTestResult) {
    this.testDataId = testDataId;
    this.testCase = testCase;
    this.executionTime = executionTime;
    this.elapsedTime = elapsedTime;
    this.queueTime = queueTime;
    this.startTime = startTime;
    this.endTime = endTime;
    this.resultStatus = resultStatus;
    this.resultMessage = resultMessage;

    // Stored under a different field name but exposed as getRawTestResult.
    this.testResult = rawTestResult;
  }

  public TestDataId getTestDataId() {
    return testDataId;
  }

  public TestData.TestCase getTestCase() {
    return testCase;
  }

  public Long getExecutionTime() {
    return executionTime;
  }

  public Long getElapsedTime() {
    return elapsedTime;
  }

  public void setElapsedTime(Long elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  public Timestamp getQueueTime() {
    // Returns a new Timestamp on each call, so changing the returned object does not change this
    // result.
    return null == queueTime ? null : new Timestamp(queueTime.getTime());
  }

  public void setQueueTime(Timestamp queueTime) {
    this.queueTime = queueTime == null ? null : new Timestamp(queueTime.getTime());
  }

  public void setQueuedLong(Long queued) {
    // Reads the argument as milliseconds since the epoch, the same unit Timestamp.getTime returns;
    // null clears the queue time.
    this.queueTime = queued == null ? null : new Timestamp(queued.longValue());
  }

  public Timestamp getStartTime() {
    return null == startTime ? null : new Timestamp(startTime.getTime());
  }

  public Timestamp getEndTime() {
    return null == endTime ? null : new Timestamp(endTime.getTime());
  }

  public TestCaseResultStatus getResultStatus() {
    return resultStatus;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  public Value<?> getRawTestResult() {
    return testResult;
  }

  public static TestCaseResultBuilder builder() {
    return new TestCaseResultBuilder();
  }

  /** Converts a {@link TestCaseAndResult} into a {@link TestCaseResult}. */
  public static TestCaseResult fromTestCaseAndResult(TestCaseAndResult testCaseAndResult) {
    // The argument's test case must be set, because its getTestDataId is read below. The raw test
    // result is never set here, so getRawTestResult returns null for results built this way.
    TestData.TestCase testCase = testCaseAndResult.getTestCase();
    PersistedTestResult persistedTestResult = testCaseAndResult.getResult();

    return new TestCaseResult.TestCaseResultBuilder()
        .setExecutionTime(persistedTestResult.getExecutionMs())
        .setElapsedTime(persistedTestResult.getElapsedMs())
        .setQueueTime(persistedTestResult.getTestJob().getCreatedTs())
        .setStartTime(persistedTestResult.getStartedTs())
        .setEndTime(persistedTestResult.getEndedTs())
        .setResultStatus(persistedTestResult.getResultStatus().toTestCaseResultStatus())
        .setTestCase(testCase)
        .setTestDataId(testCase.getTestDataId())
        .setResultMessage(persistedTestResult.getResultMessage())
        .createTestCaseResult();
  }

  @Override
  public String toString() {
    // Prints the stored timestamps directly rather than going through the copying getters.
    return "TestCaseResult{" + "testDataId=" + testDataId + ", testCase=" + testCase
        + ", executionTime=" + executionTime + ", elapsedTime=" + elapsedTime + ", queueTime="
        + queueTime + ", startTime=" + startTime + ", endTime=" + endTime + ", resultStatus="
        + resultStatus + ", resultMessage='" + resultMessage + '\'' + ", testResult=" + testResult
        + '}';
  }

  /** Builder for a {@link TestCaseResult}. */
  public static final class TestCaseResultBuilder {
    private TestDataId testDataId;
    private TestData.TestCase testCase;
    private Long executionTime;
    private Long elapsedTime;
    private Timestamp queueTime;
    private Timestamp startTime;
    private Timestamp endTime;
    private TestCaseResultStatus resultStatus;
    private String resultMessage;
    /**
     * Any field that is never set stays null in the built result.
     */
    private Value<?> rawTestResult;

    /**
     * Private, so builders are obtained through TestCaseResult.builder().
     */
    private TestCaseResultBuilder() {}

    public TestCaseResultBuilder setTestDataId(TestDataId testDataId) {
      this.testDataId = testDataId;
      return this;
    }

    public TestCaseResultBuilder setTestCase(TestData.TestCase testCase) {
      this.testCase = testCase;
      return this;
    }

    public TestCaseResultBuilder setExecutionTime(Long executionTime) {
      this.executionTime = executionTime;
      return this;
    }

    public TestCaseResultBuilder setElapsedTime(Long elapsedTime) {
      this.elapsedTime = elapsedTime;
      return this;
    }

    public TestCaseResultBuilder setQueueTime(Timestamp queueTime) {
      this.queueTime = null == queueTime ? null : new Timestamp(queueTime.getTime());
      return this;
    }

    public TestCaseResultBuilder setQueueTime(Long queueTime) {
      // Wraps milliseconds since the epoch into a Timestamp and delegates to the Timestamp
      // overload, which copies it once more.
      return setQueueTime(new Timestamp(queueTime));
    }

    public TestCaseResultBuilder setStartTime(Timestamp startTime) {
      this.startTime = null == startTime ? null : new Timestamp(startTime.getTime());
      return this;
    }

    public TestCaseResultBuilder setStartTime(Long startTime) {
      return setStartTime(new Timestamp(startTime));
    }

    public TestCaseResultBuilder setEndTime(Timestamp endTime) {
      this.endTime = null == endTime ? null : new Timestamp(endTime.getTime());
      return this;
    }

    public TestCaseResultBuilder setEndTime(Long endTime) {
      return setEndTime(new Timestamp(endTime));
    }

    public TestCaseResultBuilder setResultStatus(TestCaseResultStatus resultStatus) {
      this.resultStatus = resultStatus;
      return this;
    }

    public TestCaseResultBuilder setResultMessage(String resultMessage) {
      this.resultMessage = resultMessage;
      return this;
    }

    public TestCaseResultBuilder setRawTestResult(Value<?> rawTestResult) {
      this.rawTestResult = rawTestResult;
      return this;
    }

    /**
     * Each call builds a new result from the current builder state, so one builder can produce
     * several results. Those results share the builder's Timestamp objects, which their getters
     * never hand out.
     */
    public TestCaseResult createTestCaseResult() {
      return new TestCaseResult(this.testDataId, this.testCase, this.executionTime,
          this.elapsedTime, this.queueTime, this.startTime, this.endTime, this.resultStatus,
          this.resultMessage, this.rawTestResult);
    }
  }
}
