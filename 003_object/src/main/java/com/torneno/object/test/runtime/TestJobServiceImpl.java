/*
 * Stores test jobs, their queued test cases and their results, and lets only a system
 * administrator or the job's creator read a job. Jobs are created with all their cases WAITING.
 * The runner then saves each case's result, which persists a PersistedTestResult and deletes the
 * queued case, so a job counts as complete once its queued set is empty. Cancelling, whether by
 * timeout or by the runner manager, builds a TIMEOUT result and goes through the same save path.
 * The read methods load the job through getTestJob, so they all share its existence and permission
 * checks.
 */
package com.torneno.object.test.runtime;

import com.torneno.common.xml.XmlFormat;
import com.torneno.core.API;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.test.TestCaseResult;
import com.torneno.object.test.TestDataService;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.TestCaseResultStatus;
import com.torneno.type.xmlconversion.DatatypeValueXmlConverter;
import com.torneno.type.xmlconversion.exceptions.ToXmlConversionException;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.springframework.transaction.annotation.Transactional;

public final class TestJobServiceImpl implements TestJobService {

	private final static Logger LOG = Logger.getLogger(TestJobServiceImpl.class);

	private final TestJobDao testJobDao;
	private final QueuedTestCaseDao queuedTestCaseDao;
	private final PersistedTestResultDao persistedTestResultDao;
	private final SecurityContextProvider scp;

	private final TestDataService testDataService;
	private final TypeService typeService;

	public TestJobServiceImpl(
			TestJobDao testJobDao,
			QueuedTestCaseDao queuedTestCaseDao,
			PersistedTestResultDao persistedTestResultDao,
			TestDataService testDataService,
			SecurityContextProvider scp,
			TypeService typeService) {
		// Only the DAOs and the security context provider are null-checked here; the test data and
		// type services are used only when results are saved or cases are cancelled.
		this.testDataService = testDataService;
		this.typeService = typeService;
		this.testJobDao = Objects.requireNonNull(testJobDao);
		this.queuedTestCaseDao = Objects.requireNonNull(queuedTestCaseDao);
		this.persistedTestResultDao = Objects.requireNonNull(persistedTestResultDao);
		this.scp = Objects.requireNonNull(scp);
	}

	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public Long createWithQueuedEntries(TestJob testJob) {
		// The creator recorded here is what getTestJob compares against the caller's name.
		testJob.setCreatedBy(scp.get().getUserRef());
		testJob.setCreatedTs(new Timestamp(System.currentTimeMillis()));

		// Before the single create call, each queued case and each source is linked back to this
		// job, and each case is set to WAITING.
		testJob.getQueuedTestCases().forEach(x -> {
			x.setTestJob(testJob);
			x.setStatus(QueueStatus.WAITING);
		});

		testJob.getTestJobSources().forEach(x -> x.setTestJob(testJob));

		return testJobDao.create(testJob);
	}

	@Override
	@Transactional
	public TestJob getTestJob(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
		final TestJob testJob = testJobDao.get(id);

		if (testJob == null) {
			// A missing job is reported as not found, with the job id as the message argument.
			throw new ObjectNotFoundException(id, ErrorCode.TEST_SERVICE_INVALID_JOB, new Object[] { id });
		}

		final SecurityContext securityContext = scp.get();

		// Access is allowed only to a system administrator or to the user whose name equals the
		// creator's username; anyone else gets InsufficientPrivilegesException.
		if(!securityContext.isSysAdmin() && !securityContext.getName().equals(testJob.getCreatedBy().getUsername())){
			throw new InsufficientPrivilegesException(securityContext.getName(), id, ErrorCode.TEST_SERVICE_INVALID_JOB, new Object[] { id });
		}

		return testJob;
	}

	@Override
	@Transactional
	public Boolean isJobComplete(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
		final Set<QueuedTestCase> queuedTestCases = getQueuedTestCasesByJob(id);
		// A queued case is deleted once its result is saved, so an empty set means that none of
		// the job's cases is still waiting or running.
		return queuedTestCases.isEmpty();
	}

	@Override
	@Transactional
	public Set<QueuedTestCase> getQueuedTestCasesByJob(Long jobId) throws InsufficientPrivilegesException, ObjectNotFoundException {
		final TestJob testJob = getTestJob(jobId);
		final Set<QueuedTestCase> queuedTestCases = testJob.getQueuedTestCases();
		// Loads the lazy collection while the transaction is open, so the caller can read it
		// afterwards.
		Hibernate.initialize(queuedTestCases);
		return queuedTestCases;
	}

	@Override
	@Transactional
	public Set<PersistedTestResult> getTestResults(Long jobId) throws InsufficientPrivilegesException, ObjectNotFoundException {
		final TestJob testJob = getTestJob(jobId);
		final Set<PersistedTestResult> persistedTestResults = testJob.getPersistedTestResults();
		Hibernate.initialize(persistedTestResults);
		return persistedTestResults;
	}

	@Override
	@Transactional
	public Set<TestJobSource> getTestJobSourcesByJob(Long jobId) throws InsufficientPrivilegesException, ObjectNotFoundException {
		final TestJob testJob = getTestJob(jobId);
		final Set<TestJobSource> testJobSources = testJob.getTestJobSources();
		Hibernate.initialize(testJobSources);
		return testJobSources;
	}

	@Override
	@Transactional
	public void saveTestResultsForQueuedTestCase(Long jobId, List<PersistedTestResult> persistedTestResults) throws InsufficientPrivilegesException, ObjectNotFoundException {
		final TestJob testJob = getTestJob(jobId);
		saveTestResultsForQueuedTestCase(testJob, persistedTestResults);
	}

	@Override
	@Transactional
	public void saveTestResultsForQueuedTestCase(TestJob job, List<PersistedTestResult> persistedTestResults) {
		// Each result is linked to the job before all of them are saved in one call.
		persistedTestResults.forEach(x -> x.setTestJob(job));
		persistedTestResultDao.savePersistedTestResults(persistedTestResults);
	}

	@Override
	@Transactional
	public void setTestCasesStatus(List<QueuedTestCase> queuedTestCases, QueueStatus status) {
		queuedTestCaseDao.setTestCasesStatus(queuedTestCases, status);
	}

	@Override
	@Transactional
	public List<QueuedTestCase> getQueuedTestCasesAndMarkAsRunning(int count) {
		return queuedTestCaseDao.getTestCasesAndMarkAsRunning(count);
	}

	@Override
	@Transactional
	public void deleteAllNonSystem() {
		testJobDao.deleteAllNonSystem();
	}

	@Override
	@Transactional
	public void saveTestResultsForQueuedTestCase(QueuedTestCase queuedTestCase, TestCaseResult testCaseResult) {
		// With a null result nothing is persisted, but the queued case is still deleted below.
		if (testCaseResult != null) {
			final TestJob testJob = queuedTestCase.getTestJob();
			final TypedValue rawTestResult = API.valueToTypedValue(testCaseResult.getRawTestResult());

			String serializedTestResults = null;

			try {
				// A null raw result leaves the serialized value null, and the result is stored
				// without it.
				if (rawTestResult != null) {
					final QName testDataQName = typeService.getType(rawTestResult.getInstanceType()).getQualifiedName();
					// The raw value is written as compact XML under the qualified name of its own
					// instance type.
					serializedTestResults = DatatypeValueXmlConverter.convertToXmlString(rawTestResult, testDataQName, XmlFormat.COMPACT, typeService);
				}
			} catch (ToXmlConversionException e) {
				// A conversion failure is logged and the result is still saved, because the save
				// runs in the finally block.
				LOG.error("Unable to convert Raw Test Result to XML, persisting result object without Raw Test Result", e);
			} finally {
				PersistedTestResult persistedTestResult = new PersistedTestResult(
						testJob,
						testCaseResult.getTestCase().getId(),
						testCaseResult.getExecutionTime(),
						testCaseResult.getElapsedTime(),
						testCaseResult.getStartTime(),
						testCaseResult.getEndTime(),
						ResultStatus.fromTestCaseResultStatus(testCaseResult.getResultStatus()),
						testCaseResult.getResultMessage(),
						serializedTestResults);

				// The result row is saved under the admin context, and then the queued case is
				// removed by id.
				SpringSecurityContextHelper.runAsAdmin(() -> persistedTestResultDao.savePersistedTestResults(Lists.newArrayList(persistedTestResult)));

				queuedTestCaseDao.delete(queuedTestCase.getId());
			}
		}

		queuedTestCaseDao.delete(queuedTestCase.getId());
	}

	@Override
	@Transactional
	public Set<Long> getAllTestJobIds() {
		return testJobDao.getAllIds();
	}

	@Override
	@Transactional
	public void deleteJobsCreatedBefore(Long timestamp) {
		// Loads every job created at or before the timestamp and removes the jobs together with
		// their dependent rows in one bulk delete.
		final List<TestJob> testJobsToDelete = testJobDao.getTestJobsCreatedBefore(timestamp);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Deleting test jobs: " + testJobsToDelete);
		}

		testJobDao.deleteTestJobs(testJobsToDelete);
	}

	@Override
	@Transactional
	public void cancelRunningTestCasesStartedBefore(Long timestamp, String message) {
		final List<QueuedTestCase> testCasesToCancel = queuedTestCaseDao.getRunningTestCasesStartedBefore(timestamp);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Canceling running test cases started before: " + timestamp);
			LOG.debug("Canceling queued test cases: " + testCasesToCancel);
		}

		// Each case is cancelled separately, so each one gets its own TIMEOUT result saved.
		testCasesToCancel.forEach(x -> cancelQueuedTestCase(x, message));
	}

	@Override
	@Transactional
	public void cancelQueuedTestCase(QueuedTestCase queuedTestCase, String message) {
		final Long cancelTimeMs = System.currentTimeMillis();

		// TestCaseRunnerManager calls this after cancelling the runner's future. The elapsed time
		// runs from job creation, not from case start: a job created 90,000 ms before the cancel
		// gives an elapsed time of 90,000 ms.
		final TestCaseResult.TestCaseResultBuilder testCaseResultBuilder = TestCaseResult.builder()
				.setResultStatus(TestCaseResultStatus.TIMEOUT)
				.setResultMessage(message)
				.setTestCase(testDataService.getTestCase((queuedTestCase).getTestDataId()))
				.setElapsedTime(cancelTimeMs - queuedTestCase.getTestJob().getCreatedTs().getTime());

		// Only a RUNNING case gets a start time; a WAITING one is saved without it.
		if (QueueStatus.RUNNING == queuedTestCase.getStatus()) {
			testCaseResultBuilder.setStartTime(queuedTestCase.getStartedTs());
		}

		// Saving the result also deletes the queued case, which takes it out of the queue and out
		// of the set that isJobComplete checks.
		saveTestResultsForQueuedTestCase(queuedTestCase, testCaseResultBuilder.createTestCaseResult());
	}
}
