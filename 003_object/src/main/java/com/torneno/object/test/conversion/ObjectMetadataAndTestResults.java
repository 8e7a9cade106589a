/*
 * Turns one design object's metadata and its test case results into an ObjectTestResult that
 * carries raw counts, millisecond timings and a typed record. toObjectTestResult wraps each test
 * case result in TestCaseResultFacade, which builds that case's record and keeps its status and
 * timestamps. The loop then tallies statuses and folds the timestamps into object-wide queue,
 * start, end, execution and elapsed times. Durations in the records become seconds through
 * TestServiceTimeFormatter, and timestamps pass through Cast.toKTimestamp before being wrapped as
 * TIMESTAMP values.
 */
package com.torneno.object.test.conversion;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentRecord;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.test.TestData;
import com.torneno.type.cdt.RuleTestConfig;
import com.torneno.type.cdt.TestCaseResult;
import com.torneno.type.cdt.TestCaseResultStatus;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.List;

public class ObjectMetadataAndTestResults {
  /**
   * Record types are resolved once from their qualified names. TEST_CASE_RESULT_TYPE is also used
   * by the nested facade and for the list value of test case records.
   */
  private static final Type<Record> TEST_CASE_RESULT_TYPE = Type.getType(TestCaseResult.QNAME);
  private static final Type<Record> OBJECT_TEST_RESULT_TYPE = Type.getType(
      com.torneno.type.cdt.ObjectTestResult.QNAME);

  private AppianObjectListFacade.AppianObjectFacade objectMetadata;
  private List<com.torneno.object.test.TestCaseResult> testCaseResults;

  public ObjectMetadataAndTestResults(AppianObjectListFacade.AppianObjectFacade objectMetadata,
      List<com.torneno.object.test.TestCaseResult> testCaseResults) {
    this.objectMetadata = objectMetadata;
    this.testCaseResults = testCaseResults;
  }

  public AppianObjectListFacade.AppianObjectFacade getObjectMetadata() {
    return objectMetadata;
  }

  /**
   * Fills the object metadata fields first, then aggregates the test cases, then attaches their
   * records in the order of testCaseResults. List order matters for the queue time, which comes
   * only from the first entry.
   */
  public com.torneno.object.test.conversion.ObjectTestResult toObjectTestResult() {
    // Object metadata
    Integer objectId = (Integer) objectMetadata.getId().getValue();
    FluentRecord objectTestResultRecord = FluentRecord.create(OBJECT_TEST_RESULT_TYPE)
        .put("id", Type.INTEGER.valueOf(objectId))
        .put("uuid", Type.STRING.valueOf(objectMetadata.getUuid()))
        .put("name", Type.STRING.valueOf(objectMetadata.getName()))
        .put("version", Type.INTEGER.valueOf(objectMetadata.getVersionIdWithConversion()))
        .put("url", Type.STRING.valueOf(getObjectUrl(objectMetadata)))
        .put("lastModifiedBy", Type.STRING.valueOf(objectMetadata.getModifier()))
        .put("lastModifiedOn", Type.TIMESTAMP.valueOf(objectMetadata.getModifiedAt()));

    // Test case results
    int errorCount = 0;
    int failureCount = 0;
    int passCount = 0;
    // These are running aggregates. Start uses Long.MAX_VALUE and end uses Long.MIN_VALUE to mean
    // "not seen yet", so min and max work from the first real value. When no test case has that
    // time, the returned ObjectTestResult receives these sentinel values, not null.
    Long objectQueueTimeMs = null;
    Long objectStartTimeMs = Long.MAX_VALUE;
    Long objectEndTimeMs = Long.MIN_VALUE;
    Long totalExecutionMs = 0L;
    List<Record> objectResultValues = Lists.newArrayListWithCapacity(testCaseResults.size());
    for (com.torneno.object.test.TestCaseResult testCaseResult : testCaseResults) {
      TestCaseResultFacade testCaseResultFacade = TestCaseResultFacade.wrap(testCaseResult);
      switch (testCaseResultFacade.getTestCaseResultStatus()) {
      case PASS:
        passCount++;
        break;
      case FAIL:
        failureCount++;
        break;
      // TIMEOUT counts as an error alongside ERROR.
      case ERROR:
      case TIMEOUT:
        errorCount++;
        break;
      default:
        break;
      }

      // Only the first test case's queue time is kept; later ones are ignored.
      if (objectQueueTimeMs == null) {
        objectQueueTimeMs = testCaseResultFacade.getQueueTs().getTime();
      }
      // Add to the total execution time, if present. Some test case results may not have execution times
      if (testCaseResultFacade.hasExecutionTime()) {
        totalExecutionMs += testCaseResultFacade.getExecutionMs();
      }
      // For example, start times 1000 and 800 give 800, and end times 5000 and 6500 give 6500.
      if (testCaseResultFacade.hasStartTime()) {
        objectStartTimeMs = Math.min(objectStartTimeMs, testCaseResultFacade.getStartTs().getTime());
      }
      if (testCaseResultFacade.hasEndTime()) {
        objectEndTimeMs = Math.max(objectEndTimeMs, testCaseResultFacade.getEndTs().getTime());
      }
      objectResultValues.add(testCaseResultFacade.getRecord());
    }
    // A sum of zero is written as a null DOUBLE, whether no case had an execution time or the
    // times add up to 0. Otherwise, 1500 ms plus 2250 ms gives 3750 ms, recorded as 3.75 seconds.
    // The raw sum, even 0, still goes to the returned object.
    objectTestResultRecord.put("totalExecutionTime", totalExecutionMs > 0
        ? Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(totalExecutionMs))
        : Type.DOUBLE.nullValue());
    // the object has an end time as soon as any of its test cases has one
    boolean objectHasEndTime = objectEndTimeMs > Long.MIN_VALUE;
    // Elapsed time runs from the first case's queue time to the latest end time. Queue 1000 and
    // end 6500 give 5500 ms, shown as 5.5 seconds. It stays null when no case has an end time.
    Long totalElapsedTime = objectHasEndTime ? (objectEndTimeMs - objectQueueTimeMs) : null;
    objectTestResultRecord.put("totalElapsedTime", objectHasEndTime
        ? Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(totalElapsedTime))
        : Type.DOUBLE.nullValue());
    objectTestResultRecord.put("queueTime",
        Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(objectQueueTimeMs))));
    objectTestResultRecord.put("startTime", objectStartTimeMs < Long.MAX_VALUE
        ? Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(objectStartTimeMs)))
        : Type.TIMESTAMP.nullValue());
    objectTestResultRecord.put("endTime", objectHasEndTime
        ? Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(objectEndTimeMs)))
        : Type.TIMESTAMP.nullValue());

    // Test case result records
    Value<Record[]> testCasesResults = TEST_CASE_RESULT_TYPE.listOf()
        .valueOf(objectResultValues.toArray(new Record[objectResultValues.size()]));
    objectTestResultRecord.put("testCasesResult", testCasesResults).toRecord();
    return new com.torneno.object.test.conversion.ObjectTestResult(objectId, objectMetadata.getUuid(), errorCount,
        failureCount, passCount, totalExecutionMs, totalElapsedTime, objectQueueTimeMs, objectStartTimeMs,
        objectEndTimeMs, objectTestResultRecord.toRecord());
  }

  /**
   * Reads the "uri" entry of the object's edit link dictionary. The entry must be a Variant
   * holding a String, or the casts throw ClassCastException.
   */
  private String getObjectUrl(AppianObjectListFacade.AppianObjectFacade objectFacade) {
    Dictionary dictionary = objectFacade.getEditLink();
    Variant objectUrl = (Variant) dictionary.get("uri");
    return (String) objectUrl.getValue();
  }

  /**
   * A per-test-case view holding the record built for one result, plus the raw status and
   * timestamps that the outer loop aggregates. Instances come only from wrap.
   */
  private static final class TestCaseResultFacade {
    private static final Type<Record> RULE_TEST_CONFIG_TYPE = Type.getType(RuleTestConfig.QNAME);
    private final Record record;
    private final TestCaseResultStatus testCaseResultStatus;
    private final Long executionMs;
    private final Timestamp queueTs;
    private final Timestamp startTs;
    private final Timestamp endTs;

    private TestCaseResultFacade(Record record, TestCaseResultStatus testCaseResultStatus, Long executionMs,
        Timestamp queueTs, Timestamp startTs, Timestamp endTs) {
      this.record = record;
      this.testCaseResultStatus = testCaseResultStatus;
      this.executionMs = executionMs;
      this.queueTs = queueTs;
      this.startTs = startTs;
      this.endTs = endTs;
    }

    public Record getRecord() {
      return record;
    }

    public TestCaseResultStatus getTestCaseResultStatus() {
      return testCaseResultStatus;
    }

    public Long getExecutionMs() {
      return executionMs;
    }

    public Timestamp getQueueTs() {
      return queueTs;
    }

    public Timestamp getStartTs() {
      return startTs;
    }

    public Timestamp getEndTs() {
      return endTs;
    }

    public boolean hasExecutionTime() {
      return executionMs != null;
    }

    public boolean hasStartTime() {
      return startTs != null;
    }

    public boolean hasEndTime() {
      return endTs != null;
    }

    /**
     * Writes id, name and status, then a message field chosen by status. PASS gets no message,
     * FAIL fills failureMessage, and ERROR and TIMEOUT fill errorMessage. Any other status throws
     * IllegalStateException, so the record is never half built.
     */
    public static TestCaseResultFacade wrap(com.torneno.object.test.TestCaseResult testCaseResult) {
      TestData.TestCase testCase = testCaseResult.getTestCase();
      FluentRecord testCaseRecord = FluentRecord.create(TEST_CASE_RESULT_TYPE)
          .put("id", Type.INTEGER.valueOf(Integer.valueOf(testCase.getId().intValue())))
          .put("name", Type.STRING.valueOf(getTestName(testCase.getValue())))
          .put("status", testCaseResult.getResultStatus().name());
      TestCaseResultStatus testCaseResultStatus = testCaseResult.getResultStatus();
      switch (testCaseResultStatus) {
      case PASS:
        // There is no message for a "pass"
        break;
      case FAIL:
        testCaseRecord.put("failureMessage", Type.STRING.valueOf(testCaseResult.getResultMessage()));
        break;
      case ERROR:
      case TIMEOUT:
        testCaseRecord.put("errorMessage", Type.STRING.valueOf(testCaseResult.getResultMessage()));
        break;
      default:
        throw new IllegalStateException("Unsupported ResultStatus: " + testCaseResult.getResultStatus());
      }
      Long executionMs = testCaseResult.getExecutionTime();
      testCaseRecord.put("executionTime",
          executionMs == null
            ? Type.DOUBLE.nullValue()
            : Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(executionMs)));
      Timestamp queueTs = testCaseResult.getQueueTime();
      Timestamp endTs = testCaseResult.getEndTime();
      // A single case's elapsed time runs from its own queue time to its end time. For example,
      // queued at 2000 and ended at 2750 gives 0.75 seconds. Without an end time, both elapsedTime
      // and endTime are null.
      boolean hasEndTime = endTs != null;
      testCaseRecord.put("elapsedTime",
          hasEndTime
              ? Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(endTs.getTime() - queueTs.getTime()))
          : Type.DOUBLE.nullValue());
      testCaseRecord.put("queueTime", Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(queueTs))));
      Timestamp startTime = testCaseResult.getStartTime();
      testCaseRecord.put("startTime",
          startTime == null
              ? Type.TIMESTAMP.nullValue()
              : Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(startTime))));
      testCaseRecord.put("endTime",
          hasEndTime
              ? Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(endTs)))
          : Type.TIMESTAMP.nullValue());

      return new TestCaseResultFacade(testCaseRecord.toRecord(), testCaseResultStatus, executionMs, queueTs, startTime,
          endTs);
    }

    /**
     * Only records of the rule test config type are supported, and their name field is returned.
     * Any other record type throws UnsupportedOperationException, which aborts the whole wrap.
     */
    private static String getTestName(Value<Record> testCaseValue) {
      Record testCase = testCaseValue.getValue();
      if (RULE_TEST_CONFIG_TYPE.equals(testCase.getType())) {
        return (String) testCase.get("name");
      } else {
        throw new UnsupportedOperationException("Unknown test case type: " + testCase.getType());
      }
    }
  }
}
