/*
 * Assembles the record for a whole test run from application-level result records and run-wide
 * settings. Callers create an instance, chain setters in any order, and then call build. build
 * sums the counts from each application record, picks an overall status, and writes every field
 * into a typed record. Durations become seconds, and timestamps are converted with
 * Cast.toKTimestamp. Nullable times become typed null values, except queueTime, which is always
 * converted.
 */
package com.torneno.object.test.conversion;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentRecord;
import com.torneno.type.cdt.ApplicationTestResult;
import com.torneno.type.cdt.TestRunResult;
import com.torneno.type.cdt.TestRunResultStatus;

import java.util.List;
import java.util.Locale;

public final class TestRunResultBuilder {
  private Type<Record> applicationTestResultType = Type.getType(ApplicationTestResult.QNAME);
  private Type<Record> testResultType = Type.getType(TestRunResult.QNAME);
  /**
   * Unset fields keep Java defaults: id 0, isJobComplete false, and null for objects. build needs
   * applicationTestResults and resultType set, because it iterates the list and calls a method on
   * resultType.
   */
  private int id;
  private boolean isJobComplete;
  private TestRunResultType resultType;
  private Long totalExecutionTime;
  private Long totalElapsedTime;
  private Long queueTime;
  private Long startTime;
  private Long endTime;
  private String executedBy;
  private List<Record> applicationTestResults;
  private Locale locale;

  private TestRunResultBuilder() {
  }

  public static TestRunResultBuilder create() {
    return new TestRunResultBuilder();
  }

  public TestRunResultBuilder setId(int id) {
    this.id = id;
    return this;
  }

  public TestRunResultBuilder setResultType(TestRunResultType resultType) {
    this.resultType = resultType;
    return this;
  }

  public TestRunResultBuilder setIsJobComplete(boolean isJobComplete) {
    this.isJobComplete = isJobComplete;
    return this;
  }

  public TestRunResultBuilder setTotalExecutionTime(Long totalExecutionTime) {
    this.totalExecutionTime = totalExecutionTime;
    return this;
  }

  public TestRunResultBuilder setTotalElapsedTime(Long totalElapsedTime) {
    this.totalElapsedTime = totalElapsedTime;
    return this;
  }

  public TestRunResultBuilder setQueueTime(Long queueTime) {
    this.queueTime = queueTime;
    return this;
  }

  public TestRunResultBuilder setStartTime(Long startTime) {
    this.startTime = startTime;
    return this;
  }

  public TestRunResultBuilder setEndTime(Long endTime) {
    this.endTime = endTime;
    return this;
  }

  public TestRunResultBuilder setExecutedBy(String executedBy) {
    this.executedBy = executedBy;
    return this;
  }

  public TestRunResultBuilder setApplicationTestResults(List<Record> applicationTestResults) {
    this.applicationTestResults = applicationTestResults;
    return this;
  }

  public TestRunResultBuilder setLocale(Locale locale) {
    this.locale = locale;
    return this;
  }

  /**
   * Each application record must hold Integer passCount, failureCount and errorCount entries. They
   * are cast and unboxed, so a null entry throws during the loop.
   */
  public Value<Record> build() {
    int passCount = 0;
    int failureCount = 0;
    int errorCount = 0;
    for (Record applicationTestResult : applicationTestResults) {
      passCount += (Integer) applicationTestResult.get("passCount");
      failureCount += (Integer) applicationTestResult.get("failureCount");
      errorCount += (Integer) applicationTestResult.get("errorCount");
    }
    int testCount = passCount + failureCount + errorCount;
    TestRunResultStatus status;
    // An incomplete job is IN_PROGRESS whatever its counts. Otherwise any error wins over any
    // failure, and PASS needs both at zero. For example, a complete job with 3 passes, 1 failure
    // and 0 errors gives FAIL and a testCount of 4. An empty list on a complete job gives PASS
    // with all counts at 0.
    if (!isJobComplete) {
      status = TestRunResultStatus.IN_PROGRESS;
    } else if (errorCount > 0) {
      status = TestRunResultStatus.ERROR;
    } else if (failureCount > 0) {
      status = TestRunResultStatus.FAIL;
    } else {
      status = TestRunResultStatus.PASS;
    }

    // The type field is the label of resultType localized for the given locale. The application
    // records are stored as a list in the order supplied.
    FluentRecord testResultBuilder = FluentRecord.create(testResultType)
        .put("id", Type.INTEGER.valueOf(id))
        .put("type", Type.STRING.valueOf(resultType.getInternationalizedValue(locale)))
        .put("status", status.name())
        .put("totalExecutionTime",
            totalExecutionTime == null
                ? Type.DOUBLE.nullValue()
                : Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(totalExecutionTime)))
        .put("totalElapsedTime",
            totalElapsedTime == null
                ? Type.DOUBLE.nullValue()
                : Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(totalElapsedTime)))
        .put("queueTime", Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(queueTime))))
        .put("startTime",
            startTime == null
                ? Type.TIMESTAMP.nullValue()
                : Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(startTime))))
        .put("endTime",
            endTime == null
                ? Type.TIMESTAMP.nullValue()
                : Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(endTime))))
        .put("testCount", Type.INTEGER.valueOf(Integer.valueOf(testCount)))
        .put("errorCount", Type.INTEGER.valueOf(Integer.valueOf(errorCount)))
        .put("failureCount", Type.INTEGER.valueOf(Integer.valueOf(failureCount)))
        .put("passCount", Type.INTEGER.valueOf(Integer.valueOf(passCount)))
        .put("executedBy", Type.STRING.valueOf(executedBy))
        .put("applicationTestResults",
            applicationTestResultType.listOf()
                .valueOf(applicationTestResults.toArray(new Record[applicationTestResults.size()])));
    return testResultBuilder.toValue();
  }
}
