/*
 * Folds the per-object test outcomes of one grouping into a single ApplicationTestResult record,
 * for an application or, when the Optional is empty, for the catch-all grouping. The constructor
 * zeroes the counters and lists. toRecord then converts each entry to an ObjectTestResult, adds
 * its counts and duration to the fields, keeps the earliest start time, and puts its design object
 * in the passed or problem list. Finally it derives a status and writes the record. Because
 * toRecord adds to these fields without resetting them, a second call on the same instance counts
 * every object again.
 */
package com.torneno.object.test.conversion;

import com.torneno.core.data.Record;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.FluentRecord;
import com.torneno.object.AppianObjectListFacade.AppianObjectFacade;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.cdt.ApplicationTestResult;
import com.torneno.type.cdt.ApplicationTestResultStatus;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class ApplicationTestResultPropertiesAndResults {

    /**
     * Resolved for each instance from the qualified names; the second type is used for the passed
     * and problem object lists.
     */
    private Type<Record> applicationTestResultType = Type.getType(ApplicationTestResult.QNAME);
    private Type<Record> objectTestResultType = Type.getType(com.torneno.type.cdt.ObjectTestResult.QNAME);

    private Optional<AppianObjectFacade> applicationTestResultDetails;
    private List<ObjectMetadataAndTestResults> objectsWithTestResults;
    private Integer totalErrorCount;
    private Integer totalFailureCount;
    private Integer totalPassCount;
    /**
     * Left null by the constructor and set only once a result is processed, so it stays null for a
     * grouping with no objects.
     */
    private Long startTimeMs;
    /**
     * A sum of each object's execution time, not elapsed wall time: two objects taking 300 ms and
     * 500 ms give 800 ms even if they ran together.
     */
    private Long totalExecutionMs;
    private List<Record> passedObjects;
    private List<Record> failedAndErrorObjects;

    public ApplicationTestResultPropertiesAndResults(final Optional<AppianObjectFacade> applicationTestResultDetails,
                                                final List<ObjectMetadataAndTestResults> objectsWithTestResults) {

        this.applicationTestResultDetails = applicationTestResultDetails;
        this.objectsWithTestResults = objectsWithTestResults;

        totalErrorCount = 0;
        totalFailureCount = 0;
        totalPassCount = 0;
        totalExecutionMs = 0L;
        passedObjects = Lists.newArrayList();
        failedAndErrorObjects = Lists.newArrayList();
    }

    private void incrementTotalErrorCount(final Integer additionalErrorCount) {
        totalErrorCount = this.totalErrorCount + additionalErrorCount;
    }

    private void incrementTotalFailureCount(final Integer additionalFailureCount) {
        totalFailureCount = this.totalFailureCount + additionalFailureCount;
    }

    private void incrementTotalPassCount(final Integer additionalPassCount) {
        totalPassCount = this.totalPassCount + additionalPassCount;
    }

    private void updateStartTime(final Long startTimeMs) {
        // Keeps the earliest start: null followed by 1000 gives 1000, and a later 900 lowers it to
        // 900.
        this.startTimeMs = this.startTimeMs == null ?
                startTimeMs :
                Math.min(this.startTimeMs, startTimeMs);
    }

    private void incrementDurationMs(final Long additionalDurationMs) {
        totalExecutionMs = totalExecutionMs + additionalDurationMs;
    }

    private void addPassedObject(final Record passedObject) {
        passedObjects.add(passedObject);
    }

    private void addFailedAndErrorObject(final Record failedAndErrorObject) {
        failedAndErrorObjects.add(failedAndErrorObject);
    }

    private void processTestResult(final ObjectTestResult objectTestResult) {
        incrementTotalErrorCount(objectTestResult.getErrorCount());
        incrementTotalFailureCount(objectTestResult.getFailureCount());
        incrementTotalPassCount(objectTestResult.getPassCount());
        incrementDurationMs(objectTestResult.getTotalExecutionMs());
        updateStartTime(objectTestResult.getStartTimeMs());

        // An object counts as passed only with zero failures and zero errors, so 3 passes and 1
        // failure put it in the problem list, while an object with no tests at all counts as
        // passed.
        if (objectTestResult.getFailureCount() == 0 && objectTestResult.getErrorCount() == 0) {
            addPassedObject(objectTestResult.getDesignObject());
        } else {
            addFailedAndErrorObject(objectTestResult.getDesignObject());
        }
    }

    public Record toRecord(final ServiceContextProvider scp, final boolean isJobComplete) {
        for (final ObjectMetadataAndTestResults object : objectsWithTestResults) {
            final ObjectTestResult objectTestResult = object.toObjectTestResult();
            processTestResult(objectTestResult);
        }

        // With no application, id and uuid are typed nulls and the name comes from the resource
        // bundle in the service context's locale, the same text the builder's comparator matches
        // to sort this record last.
        final Integer id = applicationTestResultDetails.isPresent() ? (Integer) applicationTestResultDetails.get().getId().getValue() : Type.INTEGER.nullOf();
        final String uuid = applicationTestResultDetails.isPresent() ? applicationTestResultDetails.get().getUuid() : Type.STRING.nullOf();
        final String name = applicationTestResultDetails.isPresent() ? applicationTestResultDetails.get().getName() :
                ResourceFromBundleAppianInternal.getInternationalizedValue(ApplicationTestResultBuilder.BUNDLE_NAME,
                ApplicationTestResultBuilder.GENERIC_GROUPING_NAME_KEY, scp.get().getLocale());
        // For example, 5 passes, 1 failure and 2 errors give a test count of 8.
        final Integer totalCount = totalPassCount + totalFailureCount + totalErrorCount;

        final ApplicationTestResultStatus status;

        // An unfinished job reports IN_PROGRESS whatever the counts; otherwise errors outrank
        // failures, so 1 error and 3 failures give ERROR.
        if (!isJobComplete) {
            status = ApplicationTestResultStatus.IN_PROGRESS;
        } else {
            if (totalErrorCount > 0) {
                status = ApplicationTestResultStatus.ERROR;
            } else if (totalFailureCount > 0) {
                status = ApplicationTestResultStatus.FAIL;
            } else {
                status = ApplicationTestResultStatus.PASS;
            }
        }

        // The execution time goes through TestServiceTimeFormatter.format before being stored as a
        // double, and both object lists are copied into arrays to build typed list values.
        final FluentRecord applicationTestResultBuilder = FluentRecord.create(applicationTestResultType)
                .put("id", Type.INTEGER.valueOf(id))
                .put("uuid", Type.STRING.valueOf(uuid))
                .put("name", Type.STRING.valueOf(name))
                .put("status", status.name())
                .put("totalExecutionTime", Type.DOUBLE.valueOf(TestServiceTimeFormatter.format(totalExecutionMs)))
                .put("testCount", Type.INTEGER.valueOf(totalCount))
                .put("errorCount", Type.INTEGER.valueOf(totalErrorCount))
                .put("failureCount", Type.INTEGER.valueOf(totalFailureCount))
                .put("passCount", Type.INTEGER.valueOf(totalPassCount))
                .put("problemObjectsTestResult", objectTestResultType.listOf()
                        .valueOf(failedAndErrorObjects.toArray(new Record[failedAndErrorObjects.size()])))
                .put("passObjectsTestResult", objectTestResultType.listOf()
                        .valueOf(passedObjects.toArray(new Record[passedObjects.size()])));

        return applicationTestResultBuilder.toRecord();
    }
}
