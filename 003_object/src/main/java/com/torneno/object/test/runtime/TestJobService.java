package com.torneno.object.test.runtime;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.test.TestCaseResult;

import java.util.List;
import java.util.Set;

/**
 * Service that stores test jobs that test objects and their results
 */
public interface TestJobService {

	/**
	 * Stores and schedules a {@link TestJob}, including all the {@link QueuedTestCase} entries in the test job
	 * @param testJob to create
	 * @return id of the test job.
	 */
	Long createWithQueuedEntries(TestJob testJob);

	/**
	 *
	 * @param id of the test job.
	 * @return The {@link TestJob} corresponding to the provided id
	 */
	public TestJob getTestJob(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException;

	/**
	 * Will return true if the {@link TestJob} has been completely executed
	 * @param id of the test job.
	 * @return true iff all {@link QueuedTestCase} entries have completed, have either succeeded or failed.  False otherwise
	 */
	public Boolean isJobComplete(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException;

	/**
	 *
	 * @param id of the test job.
	 * @return Returns all the QueuedTestCases of a TestJob
	 */
	public Set<QueuedTestCase> getQueuedTestCasesByJob(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException;

	/**
	 *
	 * @param id of the test job.
	 * @return Returns all the PersistedTestResults of a TestJob
	 */
	public Set<PersistedTestResult> getTestResults(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException;

	/**
	 * Retrieves all TestJobSources from the given job.
	 * @param id of the test job.
	 * @throws InsufficientPrivilegesException
	 * @throws ObjectNotFoundException
	 */
	public Set<TestJobSource> getTestJobSourcesByJob(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException;

	/**
	 * Saves test results for a scheduled test job
	 * @param jobId of the job associated with the test case
	 * @param persistedTestResults to save against the test job
	 */
	void saveTestResultsForQueuedTestCase(Long jobId, List<PersistedTestResult> persistedTestResults) throws InsufficientPrivilegesException, ObjectNotFoundException;

	/**
	 * Saves test results for a scheduled test job
	 * @param job to save the results under
	 * @param persistedTestResults to save against the test job
	 */
	void saveTestResultsForQueuedTestCase(TestJob job, List<PersistedTestResult> persistedTestResults);

	/**
	 * Will mark all the provided test cases with the indicated status
	 * @param queuedTestCases to set the status of
	 * @param status to set the test cases to
	 */
	void setTestCasesStatus(List<QueuedTestCase> queuedTestCases, QueueStatus status);

	/**
	 * Will fetch all the test cases that need to be run and mark them as in the RUNNING status so they won't be fetched again.
	 * @param count to grab that need to be run
	 * @return a max count of test cases that need to be run and updates the status of those test cases to RUNNING
	 */
	List<QueuedTestCase> getQueuedTestCasesAndMarkAsRunning(int count);

	/**
	 * Deletes all non-system created test jobs
	 */
	void deleteAllNonSystem();

	/**
	 * Persists this one test case and deletes it from the queue table
	 * @param queuedTestCase which we are saving this result against in the db to keep track of
	 * @param testCaseResult to store
	 */
	void saveTestResultsForQueuedTestCase(QueuedTestCase queuedTestCase, TestCaseResult testCaseResult);

	/**
	 * @return ids of all test jobs stored in the database
	 */
	Set<Long> getAllTestJobIds();

	/**
	 * Will delete all test jobs created before the indicated timestamp
	 * @param timestamp to delete the test jobs older than
	 */
	void deleteJobsCreatedBefore(Long timestamp);

	/**
	 * Will cancel all test cases running started before a specific time giving the timeout message
	 * @param startedBeforeTimestamp to check the currently running startTime is before
	 * @param timeoutMessage filled error message to place in the test result
	 */
	void cancelRunningTestCasesStartedBefore(Long startedBeforeTimestamp, String timeoutMessage);

	/**
	 * Will cancel a queued test case which it was scheduled to run due to the user or some other external influence
	 * @param queuedTestCase to consider as canceled
	 * @param cancelMessage filled error message to place in the test result describing/explaining the canceling
	 */
	void cancelQueuedTestCase(QueuedTestCase queuedTestCase, String cancelMessage);
}
