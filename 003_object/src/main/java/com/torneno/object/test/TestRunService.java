/*
 * Turns objects into queued test jobs and runs their test cases. startJob and startAllTests
 * collect TestData through securedTestDataService for one of three sets: the listed objects, every
 * testable object inside the listed applications, or every testable object in the system. They
 * wrap that data in a TestJob and hand it to testJobService to queue. runQueuedTestCase later runs
 * one queued case: it finds the TestRunSupport for the object's type id in typeToHasTestRunMapping
 * and asks it for a runner. testRunSync does the same for all cases of one object at once. The
 * type ids in that map also drive aosCriteria, so only types with a registered support are
 * selected as testable.
 */
package com.torneno.object.test;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.query.LogicalExpression;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContents;
import com.torneno.object.test.runtime.QueuedTestCase;
import com.torneno.object.test.runtime.TestJob;
import com.torneno.object.test.runtime.TestJobService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.TestCaseResultStatus;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.neq;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.core.expr.portable.Type.getType;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.ID;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.IS_CURRENT_VERSION;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.IS_SYSTEM_RULE;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.PREFERRED_EDITOR;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.SYSTEM;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.TYPE_ID;
import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.UUID;
import static com.torneno.security.auth.SpringSecurityContextHelper.runAs;
import static com.torneno.security.auth.SpringSecurityContextHelper.runAsAdmin;
import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvIntegers;
import static com.torneno.type.util.TypedValues.tvString;
import static java.lang.System.currentTimeMillis;
import static java.util.Objects.requireNonNull;

/** The {@code TestRunService} is responsible for executing object test cases. {@link TestRunSupport} implementations are
 * configured with building this class. These runners store runner instances which conform to the {@link AppianTestRunner}
 * interface and execute test cases.
 */
public class TestRunService
{
  private static Logger LOG = Logger.getLogger(TestRunService.class);

  /**
   * Keyed by type id. Its key set is read once in the constructor to build aosCriteria, so the set
   * of selectable types is fixed when the service is created.
   */
  private final Map<Long, TestRunSupport> typeToHasTestRunMapping;
  private final ServiceContextProvider serviceContextProvider;
  private final LegacyServiceProvider legacyServiceProvider;
  private final TestJobService testJobService;
  private final TestDataService testDataService;
  private final SecuredTestDataService securedTestDataService;
  private final AppianObjectService appianObjectService;
  private final LogicalExpression aosCriteria;

  public TestRunService(Map<Long, TestRunSupport> typeToHasTestRunMapping,
                        ServiceContextProvider serviceContextProvider,
                        LegacyServiceProvider legacyServiceProvider,
                        TestJobService testJobService,
                        TestDataService testDataService,
                        SecuredTestDataService securedTestDataService,
                        AppianObjectService appianObjectService)
  {
    // Only the mapping is checked for null; the other collaborators are stored as given.
    this.typeToHasTestRunMapping = requireNonNull(typeToHasTestRunMapping);
    this.serviceContextProvider = serviceContextProvider;
    this.legacyServiceProvider = legacyServiceProvider;
    this.testJobService = testJobService;
    this.testDataService = testDataService;
    this.securedTestDataService = securedTestDataService;
    this.appianObjectService = appianObjectService;
    // For example, with supported type ids 1 and 2, an object of type 2 is kept if it is the
    // current version, not a system object, not a system rule, and has a preferred editor other
    // than "interface". Any object of type 3 is dropped.
    this.aosCriteria = and(in(
        TYPE_ID.getParameterName(),
        tvIntegers(typeToHasTestRunMapping.keySet().toArray(new Long[0]))),
        eq(SYSTEM.getParameterName(), tvBoolean(false)),
        eq(IS_SYSTEM_RULE.getParameterName(), tvBoolean(false)),
        eq(IS_CURRENT_VERSION.getParameterName(), tvBoolean(true)),
        neq(PREFERRED_EDITOR.getParameterName(), tvString("interface"))
    );
  }

  /** Creates a TestJob with the test cases of the given objects of the given type and queues it. */
  public Long startJob(Long type, List<String> uuids) throws InsufficientPrivilegesException, ObjectNotFoundException,
      TestServiceException
  {
    List<TestData> testDataList = Lists.newArrayList();
    // Application uuids are expanded into the testable objects they contain; for any other type,
    // each uuid is treated as an object of that type.
    if (AppianTypeLong.APPLICATION.equals(type)) {
      // A LinkedHashSet keeps first-seen order and drops facades equal to one already collected,
      // so repeats across the listed applications are added once under the facade's equality.
      Set<AppianObjectListFacade.AppianObjectFacade> applicationContents = Sets.newLinkedHashSet();
      for (String uuid : uuids) {
        // An application that is missing or unreadable, or whose lookup throws a
        // ClassCastException, aborts the whole call with a TestServiceException that carries that
        // application's uuid. No job is created.
        try {
          getApplicationContents(uuid)
              .forEach(appContent -> applicationContents.add(appContent));
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
          // wrap the failure with the uuid of the application that caused it
          throw new TestServiceException(uuid, (AppianException) e);
        } catch (ClassCastException e) {
          throw new TestServiceException(uuid, new AppianException(e.getMessage()));
        }
      }

      for (AppianObjectListFacade.AppianObjectFacade object : applicationContents) {
        Long typeId = object.getTypeId();
        String objectUuid = object.getUuid();

        // Objects without test data for the current version are skipped, so the job can hold fewer
        // TestData entries than there are objects.
        securedTestDataService
            .getTestData(typeId, objectUuid, SecuredTestDataService.CURRENT_VERSION)
            .ifPresent(testData -> testDataList.add(testData));
      }
      // Records the number of distinct testable objects found, not the number of applications
      // requested.
      ProductMetricsAggregatedDataCollector
        .recordData("testService.startApplicationTest.numberObjects", applicationContents.size());
    } else {
      for (String uuid : uuids) {
        // Uuids with no test data (an empty Optional) are skipped rather than failing the request.
        Optional<TestData> testData = securedTestDataService.getTestData(type, uuid, ContentConstants.VERSION_CURRENT);
        if (testData.isPresent()) {
          testDataList.add(testData.get());
        }
      }
      // Here the recorded count is the number of requested uuids, including those without test
      // data.
      ProductMetricsAggregatedDataCollector
        .recordData("testService.startApplicationTest.numberObjects", uuids.size());
    }

    // The job also keeps the requested uuids and the QName of the requested type. For an
    // application request that is the application type, not the types of the contained objects.
    TestJob testJob = new TestJob(testDataList, uuids, getType(type).getQName());
    // Counts the queued test cases that the TestJob derived from the collected TestData.
    ProductMetricsAggregatedDataCollector
      .recordData("testService.startApplicationTest.numberTestCases", testJob.getQueuedTestCases().size());
    // Returns the id that testJobService gives the stored job.
    return testJobService.createWithQueuedEntries(testJob);
  }

  /** Creates a TestJob with all testable objects in the system and queues it. */
  public Long startAllTests() throws InsufficientPrivilegesException, ObjectNotFoundException
  {
    List<TestData> testDataList = Lists.newArrayList();
    // Called with no selection, so the query covers every object in the system that matches
    // aosCriteria.
    AppianObjectListFacade allObjects = getObjectsThatSupportRunningTestData();
    for (AppianObjectListFacade.AppianObjectFacade object : allObjects) {
      Long typeId = object.getTypeId();
      String objectUuid = object.getUuid();

      securedTestDataService
        .getTestData(typeId, objectUuid, SecuredTestDataService.CURRENT_VERSION)
        .ifPresent(testData -> testDataList.add(testData));
    }

    // Unlike startJob, this job carries no requested uuids or type.
    TestJob testJob = new TestJob(testDataList);
    ProductMetricsAggregatedDataCollector
      .recordData("testService.startSystemTest.numberObjects", allObjects.size());
    ProductMetricsAggregatedDataCollector
      .recordData("testService.startSystemTest.numberTestCases", testJob.getQueuedTestCases().size());
    return testJobService.createWithQueuedEntries(testJob);
  }

  /**
   * Runs one queued case. The case is loaded with admin rights, then run as the user who created
   * the job, so the run sees only what that user may access. The result's queue time and elapsed
   * time are then filled in from the job's creation timestamp.
   */
  public TestCaseResult runQueuedTestCase(QueuedTestCase queuedTestCase) {
    Long testCaseId = queuedTestCase.getTestDataId();
    // Loading as admin lets the case be fetched whatever access the job creator now has to the
    // test data.
    TestData.TestCase testCase = runAsAdmin(() ->
      testDataService.getTestCase(testCaseId));

    TestCaseResult testCaseResult = runAs(queuedTestCase.getTestJob()
            .getCreatedBy().getUsername(),
        () -> {
          try {
            return runTestCase(testCase);
          } catch (PrivilegeException | ObjectNotFoundException e) {
            // if object has been deleted or user's permissions changed, fail the test instead of crashing
            LOG.error("Failed to run test for object with UUID: "
                + testCase.getTestDataId().getObjectUuid() + ". This object no longer exists, or the user no longer has access to it.");
            // The message is localized for the locale of the current service context.
            return createFailureResult(
                queuedTestCase,
                testCase,
                ((AppianException) e).getLocalizedMessage(serviceContextProvider.get().getLocale())
            );
          } catch (NoTestRunnerFoundException e) { // an invalid object was queued; record it as a failed result
            // An object whose type has a support but no runner for its uuid ends up here and
            // becomes an ERROR result instead of propagating.
            LOG.error("Failed to run test case - an invalid object was added to the test queue", e);
            return createFailureResult(
                queuedTestCase,
                testCase,
                e.getLocalizedMessage()
            );
          }
        });

    // This is null only when a runner's run returned null; the handled failures above always
    // produce a result.
    if (testCaseResult != null) {
      Timestamp queuedTs = queuedTestCase.getTestJob().getCreatedTs();
      testCaseResult.setQueueTime(queuedTs);
      // Elapsed time covers both queue wait and execution. A job created at 10,000 ms whose case
      // ended at 10,500 ms records 500 ms.
      testCaseResult.setElapsedTime(testCaseResult.getEndTime().getTime() - queuedTs.getTime());
      return testCaseResult;
    }
    throw new IllegalStateException("TestCaseRunner implementation returned null TestCaseResult");
  }

  /**
   * Builds an ERROR result whose start time is when the queued case started and whose end time is
   * now, so failures still carry a duration.
   */
  public TestCaseResult createFailureResult(QueuedTestCase queuedTestCase,
                                            TestData.TestCase testCase, String resultMessage) {
    return TestCaseResult.builder()
        .setTestCase(testCase)
        .setResultMessage(resultMessage)
        .setResultStatus(TestCaseResultStatus.ERROR)
        .setEndTime(currentTimeMillis())
        .setStartTime(queuedTestCase.getStartedTs())
        .createTestCaseResult();
  }

  /** Runs a single test case. To be used within an async queue, not used in sync runner.
   * <p>
   * This method assumes the client has been authenticated.
   */
  public TestCaseResult runTestCase(TestData.TestCase testCase)
      throws PrivilegeException, ObjectNotFoundException, NoTestRunnerFoundException {
    // The type is stored as a QName and converted back to a numeric type id to find its
    // TestRunSupport.
    QName typeQName = testCase.getTestDataId().getObjectType();
    String uuid = testCase.getTestDataId().getObjectUuid();

    Long typeId = getType(typeQName).getTypeId();

    // Looks up the support registered for the object's type. An empty runner becomes a
    // NoTestRunnerFoundException naming the type and uuid.
    Optional<AppianTestRunner> testRunner = typeToHasTestRunMapping.get(typeId).getRunner(uuid);
    return testRunner.orElseThrow(() ->
        new NoTestRunnerFoundException(typeQName, uuid))
        .run(testCase);
  }

  /** Runs all test cases associated with a {@code TestData} object. To be used in sync runner, not async queue.
   * <p>
   * This method assumes the client has been authenticated.
   */
  public Optional<List<TestCaseResult>> testRunSync(Long type, String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException
  {
    // Unlike runTestCase, this path checks the mapping first and rejects an unsupported type with
    // IllegalArgumentException.
    TestRunSupport testRunSupport = typeToHasTestRunMapping.get(type);
    if (null == testRunSupport) {
      throw new IllegalArgumentException("No test run support for type " + type);
    }
    Optional<TestData> testData = securedTestDataService.getTestData(type, uuid, ContentConstants.VERSION_CURRENT);

    // Having no current test data is not an error here; the caller gets an empty Optional.
    if (!testData.isPresent()) {
      return Optional.empty();
    }

    Optional<AppianTestRunner> runner = testRunSupport.getRunner(uuid);
    // An object that has test data but no runner throws UnsupportedOperationException instead of
    // returning results.
    if (!runner.isPresent()) {
      throw new UnsupportedOperationException(String.format("No runner found for uuid %s of type %d", uuid, type));
    }

    List<TestCaseResult> testCaseResultList = Lists.newArrayList();
    // Cases run one after another, in stored order, with the same runner, and results are listed
    // in that order. An exception from any run ends the loop and returns no results.
    for (TestData.TestCase testCase : testData.get().getTestCases()) {
      TestCaseResult testCaseResult = runner.get().run(testCase);
      testCaseResultList.add(testCaseResult);
    }
    return Optional.of(testCaseResultList);
  }

  /**
   * Returns the testable objects inside one application. An empty result triggers a check that
   * tells a missing or unreadable application apart from one that simply holds nothing testable.
   */
  private AppianObjectListFacade getApplicationContents(String applicationUuid)
    throws InsufficientPrivilegesException, ObjectNotFoundException
  {
    SelectContents selectApplicationContents = new SelectContents(AppianTypeLong.APPLICATION, applicationUuid);
    AppianObjectListFacade applicationContents = getObjectsThatSupportRunningTestData(selectApplicationContents);
    // An empty selection is ambiguous, so the application is looked up directly. If that lookup
    // succeeds, the empty list is returned as is.
    if (Iterables.isEmpty(applicationContents)) {
      try {
        legacyServiceProvider.getApplicationService().getApplicationByUuid(applicationUuid);
      } catch (ApplicationNotFoundException e) {
        // Both failures are turned into the object service's own exception types, with
        // test-service error codes and the application uuid.
        throw new ObjectNotFoundException(e, ErrorCode.TEST_SERVICE_INVALID_UUID, applicationUuid);
      } catch (PrivilegeException e) {
        throw new InsufficientPrivilegesException(serviceContextProvider.get().getName(),
            applicationUuid, e, ErrorCode.TEST_SERVICE_NO_PERMISSIONS, applicationUuid);
      }
    }
    return applicationContents;
  }

  @VisibleForTesting
  AppianObjectListFacade getObjectsThatSupportRunningTestData(Select... selection) {
    // With no Select the query spans all objects; with a SelectContents it is limited to that
    // container. Only id, uuid and type id are fetched, which is all the callers read.
    return appianObjectService.select(aosCriteria, selection).getAll(ID, UUID, TYPE_ID).getListFacade();
  }
}
