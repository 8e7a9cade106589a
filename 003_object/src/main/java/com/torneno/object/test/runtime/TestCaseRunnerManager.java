package com.torneno.object.test.runtime;

import com.torneno.object.test.TestServiceConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class will cancel a {@link TestCaseRunner} if it has taken too long to run a test case
 */
class TestCaseRunnerManager {

    /**
     * Polled to enforce the per-test-case timeout on one runner and its future.
     */
    private final static Logger LOG = Logger.getLogger(TestCaseRunnerManager.class);

    private final ServiceContextProvider scp;
    private final TestCaseRunner runner;
    private final Future future;
    private final TestJobService testJobService;
    private final TestServiceConfiguration testServiceConfiguration;

    /**
     * Create a runner manager for a task that is running in a {@link TestCaseRunner}
     * @param testJobService To cancel the queued test cases
     * @param scp To obtain the locale of the current logged in user
     * @param testCaseRunner The runner object
     * @param future The future of the runner object that is running in a thread pool to determine if its done.
     */
    public TestCaseRunnerManager(TestJobService testJobService,
                                 TestServiceConfiguration testServiceConfiguration,
                                 ServiceContextProvider scp,
								 TestCaseRunner testCaseRunner,
								 Future future) {
        this.scp = scp;
        this.runner = testCaseRunner;
        this.future = future;
        this.testJobService = testJobService;
        this.testServiceConfiguration = testServiceConfiguration;
    }

    /**
     * Cancels a task if it has taken too long to execute
     * @return true iff the long running task has completed
     */
    public boolean isDone() {
        // Once the future has finished, nothing is checked or cancelled.
        if (future.isDone()) {
            return true;
        }

        //It is possible that that the runner has not started running a job yet.  Holdup cancel until after the job starts executing
        Long startTime = runner.getStartTime();
        // No case is running (none has started, or the last one has finished), so there is nothing
        // to time or cancel.
        if (startTime == null) {
            return false;
        }

        // Measured from the start of the latest case, not from when the runner began.
        long totalRunTime = System.currentTimeMillis() - startTime;

        Integer testExecutionTimeoutMs = testServiceConfiguration.getTestExecutionTimeoutMs();
        // Strictly greater: a run exactly equal to the timeout is not cancelled.
        if (totalRunTime > testExecutionTimeoutMs) {
            boolean debugEnabled = LOG.isDebugEnabled();

            // No case is running between cases, so there is nothing to cancel yet. The case is read
            // once, as the runner may move on meanwhile.
            QueuedTestCase currentlyRunningTestCase = runner.getCurrentlyRunningTestCase();
            if (currentlyRunningTestCase == null) {
                return false;
            }

            Long id = currentlyRunningTestCase.getId();
            if (debugEnabled) {
                LOG.debug("Attempting to cancel Test Case: " + id);
            }
            // Cancelling with interruption stops the runner's entire loop, not only the current
            // case.
            boolean cancelled = future.cancel(true);

            if (cancelled) {
                if (debugEnabled) {
                    LOG.debug("Successfully cancelled Test Case: " + id);
                }

                // Minutes are truncated, so a 90000 ms timeout is reported as 1 minute. The locale
                // comes from the current service context.
                String message = ErrorCode.TEST_SERVICE_TIMEOUT.getMessage(new LocaleFormatter(scp.get().getLocale()),
                        new Object[] { TimeUnit.MILLISECONDS.toMinutes(testExecutionTimeoutMs) });

                testJobService.cancelQueuedTestCase(currentlyRunningTestCase, message);
            } else {
                LOG.error("Failed to cancel test case: " + id);
            }
        }

        // Re-checked because a successful cancel makes the future done.
        return future.isDone();
    }

    @Override
    public String toString() {
        return "TestCaseRunnerManager{" +
                "runner=" + runner +
                '}';
    }
}
