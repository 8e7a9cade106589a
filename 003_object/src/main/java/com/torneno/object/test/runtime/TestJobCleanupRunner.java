/*
 * Scheduled task that deletes old test jobs at the configured cleanup interval. Each run computes
 * a cutoff from the configured archive duration and passes it to
 * TestJobService.deleteJobsCreatedBefore under the admin security context.
 */
package com.torneno.object.test.runtime;

import com.torneno.object.schedule.FixedRateTriggerBasedRunnable;
import com.torneno.object.test.TestServiceConfiguration;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class TestJobCleanupRunner extends FixedRateTriggerBasedRunnable {

	private final static Logger LOG = Logger.getLogger(TestJobCleanupRunner.class);

	private final TestServiceConfiguration testServiceConfiguration;
	private final TestJobService testJobService;

	public TestJobCleanupRunner(TestServiceConfiguration testServiceConfiguration, TestJobService testJobService) {
		this.testServiceConfiguration = testServiceConfiguration;
		this.testJobService = testJobService;
	}

	@Override
	public int getFixedRate() {
		return testServiceConfiguration.getScheduledTestJobCleanupIntervalMs();
	}

	@Override
	public void run() {
		// The deletion runs under the admin context from SpringSecurityContextHelper rather than
		// under whatever context the scheduling thread carries.
		SpringSecurityContextHelper.runAsAdmin(this::runInternal);
	}

	private void runInternal() {
		Long durationMs = testServiceConfiguration.getTestArchiveDurationMs().longValue();
		// The cutoff is now minus the archive duration. With a duration of 86,400,000 ms, jobs
		// created at or before one day ago are deleted, because the DAO query uses less-or-equal.
		Long archiveEndDate = System.currentTimeMillis() - durationMs;

		if (LOG.isDebugEnabled()) {
			LOG.debug("Deleting jobs created before: " + new Timestamp(archiveEndDate));
		}

		testJobService.deleteJobsCreatedBefore(archiveEndDate);
	}

	@Override
	public boolean shouldRun() {
		// The task is always eligible; only the fixed rate controls how often it runs.
		return true;
	}

	@Override
	public String getKey() {
		return "test-service-cleanup";
	}
}
