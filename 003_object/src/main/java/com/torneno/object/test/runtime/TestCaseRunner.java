package com.torneno.object.test.runtime;

import com.torneno.object.test.TestCaseResult;
import com.torneno.object.test.TestRunService;
import com.torneno.object.test.TestServiceConfiguration;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Test Service Internals: An object that will process all the test cases in a provided queue, one at a time.
 *
 * Users should never use this class directly.
 */
class TestCaseRunner {

	/**
	 * Serially runs queued test cases pulled from the supplier, saves each result, then pauses
	 * before pulling the next one.
	 */
	private final static Logger LOG = Logger.getLogger(TestCaseRunner.class);

    private final Supplier<QueuedTestCase> queuedTestCaseSupplier;
	private final TestJobService testJobService;
    private final TestRunService testRunService;
	private final TestServiceConfiguration testServiceConfiguration;

	private volatile QueuedTestCase currentlyRunningQueuedTestCase;

	private volatile Long startTime;

	/**
	 * Used to process queued test cases one at a time pulled from the supplier.
	 * @param queuedTestCaseSupplier to pull tests from to run
	 * @param testJobService to store the test results
	 * @param testRunService to run the tests
	 */
	public TestCaseRunner(TestJobService testJobService,
                          TestRunService testRunService,
                          Supplier<QueuedTestCase> queuedTestCaseSupplier,
						  TestServiceConfiguration testServiceConfiguration) {

		this.queuedTestCaseSupplier = queuedTestCaseSupplier;
		this.testJobService = testJobService;
		this.testRunService = testRunService;
		this.testServiceConfiguration = testServiceConfiguration;
	}

	/**
	 * Will process the test cases specified to be run in the queue.  Will run each test case one at a time in serial
	 */
	public void processQueuedTestCases() {
		// Any exception, including an interrupt from a cancel, ends the whole loop, so the rest of
		// the queue is left unprocessed. It is logged here, not rethrown.
		try {
			processQueuedTestCaseWithoutExceptionHandling();
		} catch (Exception ex) {
			//Some improper failure occurred and we should probably alert the user to restart task
			LOG.error("Prematurely halting execution of Queued Test Cases, should be restarted", ex);
		}
	}

	private void processQueuedTestCaseWithoutExceptionHandling() throws Exception {
        // Only a null from the supplier ends the loop. The field is reassigned each time, so it
        // holds null once the loop has ended normally.
        while ((currentlyRunningQueuedTestCase = queuedTestCaseSupplier.get()) != null) {
			if (LOG.isDebugEnabled()) {
                LOG.debug("Start running test case: " + currentlyRunningQueuedTestCase);
            }

			// Read by TestCaseRunnerManager to time the current case. It is cleared once the case
			// has run, so a finished case is not timed during the save, the pause or the next fetch.
			startTime = System.currentTimeMillis();
			TestCaseResult testCaseResult = testRunService.runQueuedTestCase(currentlyRunningQueuedTestCase);
			startTime = null;
			Long executionTime = testCaseResult.getExecutionTime();

			if (LOG.isDebugEnabled()) {
				String debugString = "Finished running test case (" + executionTime + "ms): " + currentlyRunningQueuedTestCase + "\n"
						+ "Saving result: " + testCaseResult;
				LOG.debug(debugString);
			}
			// The result is saved under the admin context, not the context of the thread running
			// the loop.
			SpringSecurityContextHelper.runAsAdmin(() -> testJobService.saveTestResultsForQueuedTestCase(currentlyRunningQueuedTestCase, testCaseResult));

			// Wait between runs of test cases, at most the configured maximum wait time
			Long waitTime = Math.min(executionTime == null ? 0 : executionTime, testServiceConfiguration.getMaximumWaitTimeMs().intValue());
			if (waitTime > 0) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Waiting: " + waitTime + " before executing the next test case");
				}
				// An interrupt during this sleep throws InterruptedException, which stops the loop
				// the same way as a failure.
				Thread.sleep(waitTime);
			}
		}
	}

	/**
	 * @return test case being currently run by this runner.  Null if not running any
	 */
	public QueuedTestCase getCurrentlyRunningTestCase() {
		return currentlyRunningQueuedTestCase;
	}

	/**
	 * @return the time at which the running test case started.  Null if no test case is running
	 */
	public Long getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		return "TestCaseRunner{" +
				"startTime=" + startTime +
				", currentlyRunningQueuedTestCase=" + currentlyRunningQueuedTestCase +
				'}';
	}
}
