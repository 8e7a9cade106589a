/*
 * Scheduled job that keeps at most one background TestCaseRunner working through the shared queued
 * test case buffer. Each run executes as admin. It first drops managers whose work is done, then
 * returns if the supplier has nothing to offer. Otherwise, when no manager remains, it creates a
 * TestCaseRunner, submits its processQueuedTestCases through AsyncRunService, and wraps the runner
 * and its Future in a TestCaseRunnerManager. The job is active only while both the feature toggle
 * and the service configuration enable async test execution, and it reruns after the configured
 * interval.
 */
package com.torneno.object.test.runtime;

import com.torneno.object.async.AsyncRunService;
import com.torneno.object.schedule.FixedDelayTriggerBasedRunnable;
import com.torneno.object.test.TestRunService;
import com.torneno.object.test.TestServiceConfiguration;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This class is responsible for running queued test cases in the background.
 * On each scheduled run it drops finished runner managers and, when queued test cases are present and no
 * runner is active, starts a new {@link TestCaseRunner} asynchronously.
 * It only runs when asynchronous test execution and the async test service are both enabled.
 */
public class AsyncTestRunner extends FixedDelayTriggerBasedRunnable {
  private final static Logger LOG = Logger.getLogger(AsyncTestRunner.class);

  private final FeatureToggleConfiguration featureToggleConfiguration;
  private final TestJobService testJobService;
  private final TestRunService testRunService;
  private final TestServiceConfiguration testServiceConfiguration;
  private final AsyncRunService asyncRunService;
  private final QueuedTestCaseSupplier queuedTestCaseSupplier;
  private final ServiceContextProvider scp;
  /**
   * Reassigned on every run with only the unfinished managers; a new runner is started only while
   * this list is empty, so it never holds more than one manager.
   */
  private List<TestCaseRunnerManager> testCaseRunnerManagers;

  public AsyncTestRunner(TestJobService testJobService, TestRunService testRunService, TestServiceConfiguration testServiceConfiguration,
      AsyncRunService asyncRunService, QueuedTestCaseSupplier queuedTestCaseSupplier, FeatureToggleConfiguration featureToggleConfiguration, ServiceContextProvider scp) {
    this.testJobService = testJobService;
    this.testRunService = testRunService;
    this.asyncRunService = asyncRunService;
    this.testServiceConfiguration = testServiceConfiguration;
    this.queuedTestCaseSupplier = queuedTestCaseSupplier;
    this.scp = scp;
    this.testCaseRunnerManagers = Lists.newArrayList();
    this.featureToggleConfiguration = featureToggleConfiguration;
  }

  @Override
  public boolean shouldRun() {
    return featureToggleConfiguration.isAsynchronousTestExecutionEnabled() && testServiceConfiguration.isAsyncTestServiceEnabled();
  }

  @Override
  public String getKey() {
    return "async-test-runner";
  }

  @Override
  public int getFixedDelay() {
    // Delay between runs in milliseconds, taken from configuration.
    return testServiceConfiguration.getScheduledIntervalMs();
  }

  @Override
  public void run() {
    SpringSecurityContextHelper.runAsAdmin(this::runInternal);
  }

  private void runInternal() {
    // Removing finished managers first lets a new runner start in this same run once the previous
    // one is done.
    testCaseRunnerManagers = testCaseRunnerManagers.stream().filter(x -> !x.isDone()).collect(Collectors.toList());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Number of test case managers: " + testCaseRunnerManagers.size());
    }
    // isEmpty refreshes the supplier, so this check may fetch a new batch through TestJobService
    // even while a runner is still active.
    if (queuedTestCaseSupplier.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No queuedTestCases present in the supplier, will not attempt to start new executors");
      }
      return;
    }
    if (testCaseRunnerManagers.isEmpty()) {
      TestCaseRunner testCaseRunner = new TestCaseRunner(testJobService, testRunService, queuedTestCaseSupplier, testServiceConfiguration);

      Future<Void> future;
      // A failure to submit is rethrown unchecked before any manager is recorded, so the list
      // stays empty.
      try {
        future = asyncRunService.runAsyncRunnable(testCaseRunner::processQueuedTestCases);
      } catch (Exception e) {
        throw new IllegalStateException("Failed to start queued test case processor", e);
      }

      TestCaseRunnerManager testCaseRunnerManager = new TestCaseRunnerManager(testJobService, testServiceConfiguration, scp, testCaseRunner, future);
      testCaseRunnerManagers.add(testCaseRunnerManager);
    }
  }

  @VisibleForTesting
  List<TestCaseRunnerManager> getTestCaseRunnerManagers() {
    // Returns a copy so that tests cannot change the live list.
    return ImmutableList.copyOf(testCaseRunnerManagers);
  }
}
