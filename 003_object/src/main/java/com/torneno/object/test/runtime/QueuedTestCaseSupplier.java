/*
 * Buffers queued test cases in memory and hands them out one at a time, refilling from
 * TestJobService only when the buffer is empty. All public access is synchronized on the instance,
 * so a scheduler thread checking isEmpty and a runner thread calling get share one consistent
 * queue.
 */
package com.torneno.object.test.runtime;

import com.torneno.object.test.TestServiceConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * This class supplies QueuedTestCases to the {@link TestCaseRunner}
 * It helps TestCaseRunner to control the workflow of test cases
 */
public class QueuedTestCaseSupplier implements Supplier<QueuedTestCase> {
  private static Logger LOG = Logger.getLogger(QueuedTestCaseSupplier.class);

  /**
   * A plain LinkedList that is only touched inside synchronized methods.
   */
  private final Queue<QueuedTestCase> queue = new LinkedList<>();
  private final TestJobService testJobService;
  private final TestServiceConfiguration testServiceConfiguration;

  public QueuedTestCaseSupplier(TestJobService testJobService, TestServiceConfiguration testServiceConfiguration) {
    this.testJobService = testJobService;
    this.testServiceConfiguration = testServiceConfiguration;
  }

  @VisibleForTesting
  synchronized List<QueuedTestCase> getQueuedTestCases() {
    return ImmutableList.copyOf(queue);
  }

  @Override
  public synchronized QueuedTestCase get() {
    refresh();
    // Returns null when the refill also found nothing.
    return queue.poll();
  }

  /**
   * @return True if the internal Queue is empty after refreshed
   */
  public synchronized boolean isEmpty() {
    refresh();
    return queue.isEmpty();
  }

  /**
   * Refresh the internal Queue<QueuedTestCase> when it's empty
   */
  private void refresh() {
    // A refill asks for getTestCaseBufferSize() cases and runs only when the buffer is empty, e.g.
    // one leftover case means no fetch.
    if (queue.isEmpty()) {
      try{
        List<QueuedTestCase> queuedTestCases =
                testJobService.getQueuedTestCasesAndMarkAsRunning(testServiceConfiguration.getTestCaseBufferSize());
        if (!queuedTestCases.isEmpty() && LOG.isDebugEnabled()) {
          LOG.debug("Adding new test cases to in memory queue: " + queuedTestCases);
        }
        queue.addAll(queuedTestCases);
      }catch(Exception e){
        LOG.warn(String.format(
                "Could not fetch queued test cases. This is normal behavior during server shutdown as hibernate is no longer accessible. Original Exception: %s",
                e.getMessage()));
      }
    }
  }
}
