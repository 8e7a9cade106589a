package com.torneno.object.test.runtime;

import com.torneno.object.schedule.FixedRateTriggerBasedRunnable;
import com.torneno.object.test.TestServiceConfiguration;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.util.BundleUtils;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class finds and cancels QueuedTestCases that have remained in RUNNING status for too long.
 */
public class QueuedTestCaseTimeoutRunner extends FixedRateTriggerBasedRunnable {
  private final static Logger LOG = Logger.getLogger(QueuedTestCaseTimeoutRunner.class);

  public static final int OVERHEAD_FACTOR = 2;

  private final TestServiceConfiguration testServiceConfiguration;
  private final TestJobService testJobService;
  private final ServiceContextProvider scp;

  public QueuedTestCaseTimeoutRunner(TestServiceConfiguration testServiceConfiguration, TestJobService testJobService, ServiceContextProvider scp) {
    this.testServiceConfiguration = testServiceConfiguration;
    this.testJobService = testJobService;
    this.scp = scp;
  }

  @Override
  public int getFixedRate() {
    return testServiceConfiguration.getScheduledTestCaseTimeoutIntervalMs();
  }

  @Override
  public void run() {
    SpringSecurityContextHelper.runAsAdmin(this::runInternal);
  }

  private void runInternal() {
    Long baseExecutionTimeout = testServiceConfiguration.getTestExecutionTimeoutMs().longValue();
    Integer testCaseBufferSize = testServiceConfiguration.getTestCaseBufferSize();

    // Multiplying the timeout by the size of the in memory queue and a static overhead factor,
    // so the timeout for RUNNING test cases is well after the single test case timeout
    long totalExecutionTimeout = baseExecutionTimeout * testCaseBufferSize * OVERHEAD_FACTOR;
    Long oldestAllowedRunningTestCase = System.currentTimeMillis() - totalExecutionTimeout;
    // toMinutes truncates, so 90000 ms shows as 1 minute.
    String message = BundleUtils.getText(getClass(), scp.get().getLocale(), "timeoutResultMessage", TimeUnit.MILLISECONDS.toMinutes(totalExecutionTimeout));

    testJobService.cancelRunningTestCasesStartedBefore(oldestAllowedRunningTestCase, message);
  }

  @Override
  public boolean shouldRun() {
    // Always runs, regardless of the async execution switches.
    return true;
  }

  @Override
  public String getKey() {
    return "test-service-timeout";
  }
}
